/*
 * Sends a request through the ConnectionManager and waits for its reply on the manager's
 * Connection. A listener registered with that Connection tests each incoming message against the
 * sent one with the MessageMatcher. The first match cancels the timeout, unregisters the listener
 * and reports the reply's code and parsed body to the request's callback. If no match arrives
 * within the request's timeout, given in seconds, a scheduled task unregisters the listener and
 * reports 1001. listen runs the same wait for a message that was sent by other means.
 */
package app.conn.send;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import app.conn.AppContext;
import app.conn.ConnScheduler;
import app.connection.Connection;
import app.connection.ConnectionManager;
import app.connection.ResultCallback;
import app.connection.pending.ChannelSpec;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.velterel.VelteRelCallback;
import app.velterel.VelteRelParser;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class MessageSender {
    /**
     * Defaults to ConnIdMatcher, which pairs messages by equal sequence values.
     */
    private final MessageMatcher matcher;

    private final ConnectionManager transport;

    private final ConnScheduler scheduler;

    /**
     * Taken from the transport once, at construction; reply listeners are added to and removed
     * from this same object.
     */
    private final Connection dispatcher;

    public MessageSender(ConnectionManager transport) {
        this(transport, ConnIdMatcher.INSTANCE);
    }

    public MessageSender(ConnectionManager transport, MessageMatcher matcher) {
        this.matcher = matcher;
        this.transport = transport;
        scheduler = AppContext.getScheduler();
        dispatcher = transport.getConnection();
    }

    // 使用connection发送
    private CancelHandle sendViaTransport(final SendRequest req) {
        final ConnMessage myMsg = this.transport.request(req.msgId, req.body, new ResultCallback() {
            @Override
            public void onFailure(int code, Throwable e, JSONObject result) {
                // Only send failures are reported from here, with an empty message when no
                // throwable is given; a successful result arrives later through the reply
                // listener.
                req.callback.onResult(code, e == null ? "" : e.getMessage(), result);
            }

            @Override
            public void onSuccess(JSONObject json) {
                ConnLog.debug("SendEx", "发送成功, msg: " + req.tag);
            }
        });
        // Without a channel the callback already has 2002, and there is no reply to wait for.
        if (myMsg == null) {
            return CancelHandle.fromRunnable(() -> {
            });
        }
        return sendAndListen(req, myMsg);
    }

    public CancelHandle send(SendRequest request) {
        return sendViaTransport(request);
    }

    /** Waits for the reply to a message sent by other means (LIVE_ID_MSG), as send does. */
    public CancelHandle listen(SendRequest request, ConnMessage sent) {
        return sendAndListen(request, sent);
    }

    // 注册与请求匹配的回包监听，并设置超时
    private CancelHandle sendAndListen(final SendRequest req, final ConnMessage sent) {
        // Lets the reply listener and the cancel runnable, both created before the timeout is
        // scheduled, reach its future; it stays null when the timeout is 0 or less.
        final AtomicReference<ScheduledFuture> timeoutRef = new AtomicReference<ScheduledFuture>(
                null);
        final ChannelSpec observer = new ChannelSpec() {
            @Override
            public void onMessage(final ConnMessage msg) {
                // A message that is not the reply is ignored, and the listener stays registered
                // for later messages.
                if (!matcher.matches(sent, msg)) {
                    return;
                }
                ConnLog.debug("SendEx", "收到上行消息回包，数据为：" + msg);
                ScheduledFuture scheduledFuture = timeoutRef.get();
                // A timeout that has already run is left alone; it has then reported 1001 and
                // removed this listener.
                if (scheduledFuture != null && !scheduledFuture.isDone()) {
                    scheduledFuture.cancel(true);
                }
                dispatcher.removeMessage(this);
                JSONObject content = msg.getBodyJson();
                UInt16 bizId = msg.code;
                // A reply without a code field is reported with code -1.
                final int code = bizId != null ? bizId.getValue() : -1;
                VelteRelParser.parse(content, new VelteRelCallback() {
                    @Override
                    public void onObject(JSONObject json) {
                        // The success or failure word depends on ByteUtils.isSuccess(msg), not on
                        // whether parsing worked; a parse error passes null JSON and appends the
                        // error text.
                        String message = ByteUtils.isSuccess(msg) ? "成功" : "失败";
                        req.callback.onResult(code, message, json);
                    }

                    @Override
                    public void onError(String error) {
                        String message = (ByteUtils.isSuccess(msg) ? "成功：" : "失败：") + error;
                        req.callback.onResult(code, message, null);
                    }

                });
            }
        };
        this.dispatcher.addChannelSpec(observer);
        // A timeout of 0 or less means no timeout is scheduled, and the listener waits until a
        // match arrives or the cancel runnable runs.
        if (req.timeout > 0) {
            // 设置超时时间
            ScheduledFuture<?> future = scheduler.getExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    dispatcher.removeMessage(observer);
                    req.callback.onResult(1001, "发送超时", null);
                }
            }, req.timeout, TimeUnit.SECONDS);
            timeoutRef.set(future);
        }
        return CancelHandle.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // Unregistering first stops a late reply from reaching the callback once the wait
                // has been given up.
                dispatcher.removeMessage(observer);
                ScheduledFuture scheduledFuture = timeoutRef.get();
                if (scheduledFuture != null && !scheduledFuture.isDone()) {
                    scheduledFuture.cancel(true);
                }
            }
        });
    }

}
