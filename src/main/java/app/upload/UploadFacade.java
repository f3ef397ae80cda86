/*
 * Static entry that sets the token URL and chunk size on UploadManager.
 */
package app.upload;

public class UploadFacade {

  public static void configure(String tokenApiUrl,int chunkSizeLimit){
    UploadManager.getInstance().configureTokenAndChunk(tokenApiUrl, chunkSizeLimit);
  }

}
