/*
 * Singleton holding the upload settings that sends each call either to FileUploader for a
 * one-request upload or to SlicedFileUploader for chunked upload. init must run before upload, or
 * upload reports error 1006. tokenUrl and chunkSize come from init and can be replaced later
 * through configureTokenAndChunk.
 */
package app.upload;

import android.text.TextUtils;

import app.log.Logger;
import app.upload2.SlicedFileUploader;

public class UploadManager {

  private final static UploadManager INSTANCE = new UploadManager();
  private UploadConfig uploadConfig;
  private String tokenUrl;
  private int chunkSize;

  private UploadManager() { }

  public static UploadManager getInstance() {
    return INSTANCE;
  }

  /**
   * Only the first call takes effect; later ones are logged and ignored. A chunk size of zero or
   * less throws IllegalArgumentException.
   */
  public void init(UploadConfig config) {
    if (this.uploadConfig != null) {
      Logger.warn("AHUploader","Uploader has been initialized !!");
      return;
    }
    uploadConfig = config;
    tokenUrl = config.getTokenUrl();
    if (config.getChunkSizeLimit() <= 0) {
      throw new IllegalArgumentException("分片大小不能为：" + uploadConfig.getChunkSizeLimit());
    }
    chunkSize = config.getChunkSizeLimit();
  }

  public UploadConfig getConfig() {
    return uploadConfig;
  }


  public void upload(String uploadType, String filePath, String report, UploadListener uploadListener) {
    FileUploader fileUploader = new FileUploader();
    // Null parameter and extras maps mean the task is generated from the config's prefix.
    fileUploader.upload(uploadType, filePath, null, null, report, uploadListener);
  }

  void configureTokenAndChunk(String tokenApiUrl, int chunkSizeLimit) {
    // Both values are checked before either is assigned, so invalid input leaves the previous
    // settings in place.
    if (TextUtils.isEmpty(tokenApiUrl)) {
      throw new IllegalArgumentException("无效的token url: " + tokenApiUrl);
    } else if (chunkSizeLimit <= 0) {
      throw new IllegalArgumentException("无效的分片大小: " + chunkSizeLimit);
    } else {
      this.tokenUrl = tokenApiUrl;
      this.chunkSize = chunkSizeLimit;
    }
  }

  public void uploadMultiFragment(String uploadType, String filePath, app.upload2.UploadListener uploadListener){
    // This error is reported on the caller's thread, not posted, and uploadListener must be
    // non-null.
    if(TextUtils.isEmpty(tokenUrl)){
      uploadListener.onError(1006, "please config token url for multi-fragment upload");
      return;
    }
    SlicedFileUploader uploader = new SlicedFileUploader(tokenUrl, chunkSize);
    uploader.upload(uploadType, filePath, uploadListener);
  }
}
