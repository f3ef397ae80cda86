/*
 * Callbacks for a single-file upload; FileUploader invokes them on the main thread.
 */
package app.upload;

import okhttp3.Headers;

public interface UploadListener {

  void onProgress(long current, long total);

  void onSuccess(String url, String md5, Headers response);

  void onError(int code, String message);

  void onStart();

}
