/*
 * Receives one upload's outcome: success, a failure with a message, or an error with a message.
 */
package p.a.b0.upload;

public interface UploadCallback {

    // 上传成功
    void onSuccess();

    // 上传失败
    void onFailure(String msg);

    // 上传出错
    void onError(String msg);

}
