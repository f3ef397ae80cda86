/*
 * Turns push messages arriving on the connection into notifications for registered PushObservers.
 * For a PUSH_MSG with the ACK option, nodes marked needack are held in pendingAcks by taskid and
 * an ACK listing their ids is sent through the connection's transport. Other nodes are delivered
 * at once. A later PUSH_ACK_REPLY releases each listed taskid that is still held, delivering its
 * node. An optional AckListener hears of pushes that need an ACK, the ACK send result and ACK
 * replies, and a disconnect discards every held node.
 */
package app.conn.push;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.comm.client.CommClient;
import app.connection.ResultCallback;
import p.a.e.c.d.state.ConnStateListener;
import app.protocol.constants.ConnFlags;
import app.protocol.constants.ConnSettings;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;

/**
 * 处理连接的推送消息。
 */
public class PushHandler implements ConnStateListener {

    /**
     * Read on every callback without a lock; volatile makes a listener set through setListener
     * visible to threads that handle messages or ACK results.
     */
    private volatile AckListener listener;

    /**
     * Nodes waiting for the server's ACK reply, keyed by taskid; a repeated taskid replaces the
     * earlier node. It is changed from onMessage, the ACK failure callback and onDisconnected,
     * hence the concurrent map.
     */
    private final Map<String, JSONObject> pendingAcks = new ConcurrentHashMap<String, JSONObject>();

    private final PushObservable observable = new PushObservable();

    /**
     * Null until setConnection is called; while it is null, nodes that need an ACK are still held
     * but no ACK is sent for them.
     */
    private CommClient connection;

    public void setConnection(CommClient connection) {
        this.connection = connection;
    }

    @Override
    public void onDisconnected() {
        // Held nodes are dropped without being delivered, and an ACK reply that arrives later
        // finds nothing to release.
        pendingAcks.clear();
    }

    public void setListener(AckListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the ACK payload, one object per id: ids ["a", "b"] become [{"taskid":"a"},
     * {"taskid":"b"}], in iteration order.
     */
    private JSONArray toTaskArray(Iterable<String> taskIds) {
        JSONArray array = new JSONArray();
        for (String taskId : taskIds) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("taskid", taskId);
                array.put(obj);
            } catch (JSONException e) {
                // Putting a constant key with a String value is not expected to throw, so the
                // checked exception is rethrown unchecked instead of being declared.
                throw new RuntimeException("impossible", e);
            }
        }
        return array;
    }

    /**
     * 添加推送的数据回调
     *
     * @param o {@link PushObserver}
     */
    public void addObserver(PushObserver o) {
        observable.addObserver(o);
    }

    public void removeObserver(PushObserver o) {
        observable.deleteObserver(o);
    }

    /**
     * Observable.notifyObservers does nothing unless the changed flag is set, and it clears the
     * flag afterwards, so setChanged must come first on every call.
     */
    public final void notifyObservers(JSONObject arg) {
        observable.setChanged();
        observable.notifyObservers(arg);
    }

    // 推送的数据全部从onMessage事件进来
    @Override
    public void onMessage(ConnMessage msg) {
        // Only PUSH_MSG and PUSH_ACK_REPLY commands are handled; any other cmd is ignored.
        if (ConnSettings.PUSH_MSG.equals(msg.cmd)) {
            ConnLog.debug("PushConnStateObserver", "收到推送消息~");
            if (ConnFlags.ACK.equals(msg.option)) {
                final List<String> ackIds = new ArrayList<String>();
                ByteUtils.parseNodes(msg.getBody(),
                        new ByteUtils.NodeParseListener() {
                            @Override
                            public void onParsed(JSONObject node) {
                                // 不需要ack的直接通知观察者；需要ack的先缓存，收到ACK响应后再通知
                                if (node.optBoolean("needack", false)) {
                                    // A node with needack true but an empty or missing taskid is
                                    // neither held nor delivered, so it is silently dropped.
                                    String ackId = node.optString("taskid");
                                    if (!TextUtils.isEmpty(ackId)) {
                                        ackIds.add(ackId);
                                        pendingAcks.put(ackId, node);
                                    }
                                } else {
                                    notifyObservers(node);
                                }
                            }
                        });
                // When no node in the batch needs an ACK, nothing is sent and the listener is not
                // called.
                if (!ackIds.isEmpty()) {
                    ConnLog.debug("PushConnStateObserver", "needAckList = " + ackIds.toString());
                    if (connection == null) {
                        ConnLog.debug("PushConnStateObserver", "onChannelRead conn is null");
                        // Returning here leaves the nodes just added in pendingAcks until a reply
                        // or a disconnect removes them.
                        return;
                    }
                    if (this.listener != null) {
                        // The listener hears of the push before the ACK request is made, so it is
                        // told even if the ACK later fails.
                        this.listener.onPushReceived(connection.getDeviceInfo().id, ackIds);
                    }

                    // The ACK carries the push's session id and lists every held taskid from this
                    // one message.
                    connection.getTransport().requestWithArray(ConnSettings.PUSH_ACK,
                            ConnFlags.ACK,
                            toTaskArray(ackIds), msg.getSessionId(),
                            new ResultCallback() {
                                @Override
                                public void onFailure(int code, Throwable e, JSONObject json) {
                                    ConnLog.debug("PushConnStateObserver",
                                            "推送ACK消息发送失败，code: " + code, e);
                                    // After a failed ACK no reply is expected, so the held nodes
                                    // are removed and never reach observers.
                                    for (String task : ackIds) {
                                        pendingAcks.remove(task);
                                    }
                                    if (listener != null) {
                                        // The listener always receives code 1 on failure, whatever
                                        // code the transport reported.
                                        listener.onAckSent(connection.getDeviceInfo().id, ackIds, 1, e);
                                    }
                                }

                                @Override
                                public void onSuccess(JSONObject json) {
                                    ConnLog.info("PushConnStateObserver", "推送ACK消息发送完成");
                                    if (listener != null) {
                                        // Success only reports to the listener; the nodes stay
                                        // held until the matching PUSH_ACK_REPLY arrives.
                                        listener.onAckSent(connection.getDeviceInfo().id, ackIds, 0, null);
                                    }
                                }
                            });
                }
            } else {
                // 不需要回应ACK的消息直接通知观察者
                ByteUtils.parseNodes(
                        msg.getBody(),
                        new ByteUtils.NodeParseListener() {
                            @Override
                            public void onParsed(JSONObject node) {
                                notifyObservers(node);
                            }
                        });
            }
        } else if (ConnSettings.PUSH_ACK_REPLY.equals(msg.cmd)) {
            // Collects every non-empty taskid in the reply, including ids that were never held,
            // and passes them to the listener.
            final List<String> taskList = new ArrayList<String>();
            ByteUtils.parseNodes(msg.getBody(),
                    new ByteUtils.NodeParseListener() {
                        @Override
                        public void onParsed(JSONObject node) {
                            String taskId = node.optString("taskid");
                            if (!TextUtils.isEmpty(taskId)) {
                                taskList.add(taskId);
                                // 收到ACK响应后，通知观察者之前缓存的需要ack的消息
                                if (pendingAcks.containsKey(taskId)) {
                                    // The result of remove is checked because a disconnect or
                                    // failed ACK may remove the entry between containsKey and
                                    // remove.
                                    JSONObject ackNode = pendingAcks.remove(taskId);
                                    if (ackNode != null) {
                                        notifyObservers(ackNode);
                                    }
                                }
                            }
                        }
                    });
            ConnLog.debug("PushConnStateObserver",
                    "收到推送ACK响应，taskList = " + taskList.toString());
            if (listener != null) {
                listener.onAckReceived(connection.getDeviceInfo().id, taskList);
            }
        }
    }

}
