/*
 * Receives upload progress and outcome; LogUploadTask posts each call to the main thread.
 */
package app.logupload;

/**
 * Description: 文件上传回调
 */
public interface UploadCallback {
    void onStart();

    void onProgress(long sended, long total);

    void onSuccess(String url);

    void onError(int error, String msg);
}
