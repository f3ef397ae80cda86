package app.tcpping.report;

/**
 * Ping 回调
 */
public interface PingCallback {

    /**
     * ping成功
     *
     * @param report TCP ping测试结果
     */
    void onSuccess(PingReport report);

    /**
     * ping出错
     *
     * @param report  TCP ping测试结果
     */
    void onFailure(int code, String message, Throwable e, PingReport report);

}
