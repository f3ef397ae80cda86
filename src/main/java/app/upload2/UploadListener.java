/*
 * Events of one sliced upload, all delivered on the main thread by SlicedFileUploader.
 */
package app.upload2;

public interface UploadListener {
    void onStart();

    void onProgress(long total, long current);

    void onSuccess(String effectUrl);

    void onError(int code, String errMsg);
}
