package tcpping.handshake;

/**
 * handshake的回调接口
 */
public interface HandshakeCallback {

    /**
     * 握手成功
     *
     * @param usedTime  time cost
     */
    void onSuccess(long usedTime);

    /**
     * 握手失败
     *
     * @param errorCode  the result code
     * @param error      the physical cause why handshake fails
     * @param usedTime   time cost
     */
    void onError(int errorCode, Throwable error, long usedTime);

}
