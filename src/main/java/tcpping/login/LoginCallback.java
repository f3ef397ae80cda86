package tcpping.login;

/**
 * 登陆的回调
 */
public interface LoginCallback {

    /**
     * 登陆成功
     *
     * @param usedTime   time cost
     */
    void onSuccess(long usedTime);

    /**
     * 登陆失败
     *
     * @param errorCode  the result code
     * @param error      the physical cause why login fails
     * @param usedTime   time cost
     */
    void onError(int errorCode, Throwable error, long usedTime);

}
