/*
 * Describes one message to send: id, JSON body, result callback, tag and timeout in seconds, which
 * MessageSender reads. Requests are made through Builder, which supplies the defaults and a tag
 * that is unique within the process.
 */
package app.conn.send;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import comm.facade.ResultCallback;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class SendRequest {

    public final JSONObject body;

    public final UInt16 msgId;

    /**
     * Not final and volatile, so the callback can be replaced after build and the new value is
     * seen when a reply or timeout reports later.
     */
    public volatile ResultCallback callback;

    public final String tag;

    public final int timeout;

    SendRequest(UInt16 msgId, JSONObject body, ResultCallback callback,
                String tag, int timeout, boolean transfer, int retries, int priority) {
        this.body = body;
        this.msgId = msgId;
        this.callback = callback;
        this.tag = tag;
        this.timeout = timeout;
    }

    public static Builder newBuilder(UInt16 msgId, JSONObject body) {
        return new Builder(msgId, body);
    }

    public static class Builder {

        /**
         * Shared by every builder, so tags run conn-msg-0, conn-msg-1 and so on across the whole
         * process; the atomic increment keeps builders on different threads from getting the same
         * tag.
         */
        private static final AtomicInteger counter = new AtomicInteger(0);

        private final UInt16 msgId;

        private final JSONObject body;

        // 目前没用
        private boolean flag = false;

        private int retries = 3;

        private int priority = 1;

        /**
         * Seconds; MessageSender schedules no timeout for 0 or less.
         */
        private int timeout = 10;

        /**
         * Assigned when the Builder is created, not in build, so two requests built from one
         * Builder share a tag.
         */
        private String tag = nextTag();

        /**
         * Becomes the built request's callback; ResultCallback.DEFAULT is used unless setChannel
         * is called.
         */
        private ResultCallback channel = ResultCallback.DEFAULT;

        Builder(UInt16 msgId, JSONObject body) {
            this.msgId = msgId;
            this.body = body;
        }

        private String nextTag() {
            return "conn-msg-" + counter.getAndIncrement();
        }

        /**
         * 重试次数。
         *
         * @param retries 重试次数
         * @return this
         */
        public Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        /**
         * 发送请求超时时间，单位为秒。
         *
         * @param timeout 超时时间。
         * @return this
         */
        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setChannel(ResultCallback channel) {
            this.channel = channel;
            return this;
        }

        /**
         * Each call returns a new request that takes the builder's current values, so a builder
         * can be changed and built again.
         */
        public SendRequest build() {
            final SendRequest request = new SendRequest(msgId, body, channel, tag, timeout, flag,
                    retries, priority);
            return request;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }
    }

}
