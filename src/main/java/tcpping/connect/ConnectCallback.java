package tcpping.connect;

import io.netty.channel.Channel;

/**
 * tcp连接的回调接口
 */
public interface ConnectCallback {

    /**
     * 连接成功
     *
     * @param ch        the physical socket channel
     * @param host      host name or ip address
     * @param port      port
     * @param usedTime  time cost
     */
    void onSuccess(Channel ch, String host, int port, long usedTime);

    /**
     * 连接失败
     *
     * @param error     the physical cause why the connection fails
     * @param usedTime  time cost
     */
    void onFailure(Throwable error, long usedTime);

    /**
     * 连接被取消
     *
     * @param host      host name or ip address
     * @param port      port
     * @param usedTime  time cost
     */
    void onCancel(String host, int port, long usedTime);

}
