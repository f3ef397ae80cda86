package app.conn.push;

import java.util.List;

/**
 * ACK回调接口
 */
public interface AckListener {

    /**
     * Called with the ids that need an ACK, before the ACK request is sent.
     */
    void onPushReceived(long deviceId, List<String> tasks);

    /**
     * ACK消息发送结果回调
     *
     * @param deviceId 设备id
     * @param tasks 任务列表
     * @param code 执行结果，0 成功，非0 失败
     * @param e 异常
     */
    void onAckSent(long deviceId, List<String> tasks, int code, Throwable e);

    void onAckReceived(long deviceId, List<String> tasks);

}
