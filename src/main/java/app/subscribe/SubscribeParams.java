/*
 * Builds the request that subscribes, unsubscribes or resubscribes one live id. create derives a
 * topic from the id. toPacket fills a ConnMessage header from the connection and application
 * context, attaches the binary body produced by encode, and adds a JSON part carrying the
 * connection's last uid. The action constants are written as the first body field and are also
 * compared against dispatched result events.
 */
package app.subscribe;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import app.conn.AppContext;
import app.protocol.constants.ConnSettings;
import app.protocol.constants.EncryptFlags;
import app.protocol.constants.ResCodes;
import app.protocol.constants.Versions;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.connection.Connection;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt32;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public final class SubscribeParams {

    /**
     * Each action is the body's first two-byte field; ChannelSubscriber compares result events
     * against these same values.
     */
    public static final UInt16 SUBSCRIBE_ACTION = UInt16.of(0x0100);
    public static final UInt16 UNSUBSCRIBE_ACTION = UInt16.of(0x0200);
    public static final UInt16 RESUBSCRIBE_ACTION = UInt16.of(0x0300);

    private String liveId;
    private String topic = "";

    /**
     * Private, so create is the only way to obtain an instance and topic is always derived from
     * the id.
     */
    private SubscribeParams() {
    }

    public static SubscribeParams create(String liveId) {
        SubscribeParams params = new SubscribeParams();
        params.liveId = liveId;
        // The topic is the id's last two characters: "room1234" gives "topic_34", while "7" is
        // kept whole as "topic_7".
        params.topic = "topic_" + lastTwoChars(liveId);
        return params;
    }

    private static String lastTwoChars(String source) {
        int length = source.length();
        if (length <= 2) {
            return source;
        }

        return source.substring(length - 2, length);
    }

    @Override
    public String toString() {
        // Domain and group are shown as the same fixed strings that encode writes into the body.
        return "SubscribeParams{domain='domain', group='group', topic='" + topic + "',"
                + " liveid='" + liveId + "'}";
    }

    public ConnMessage toPacket(Connection conn, UInt16 action) {
        ConnMessage packet = new ConnMessage();
        // The version and sequence both come from the connection, while serial is the application
        // id.
        packet.version = conn.getProtocolId();
        packet.option = Versions.CURRENT;
        packet.cmd = ConnSettings.CMD_SUBSCRIBE;
        packet.serial = AppContext.getInstance().appId;
        packet.sequence = conn.createProtocolId();
        packet.session = UInt32.of(0L);
        packet.code = ResCodes.OK;
        packet.flags = EncryptFlags.NONE;
        packet.setBody(encode(action, this), false);

        // When the connection has no uid, the error is logged and the JSON part goes out empty; a
        // JSONException is likewise only logged, and the packet is returned either way.
        UInt64 uid = conn.getLastParams();
        JSONObject body = new JSONObject();
        try {
            if (uid != null) {
                body.put("long-uid", uid.value);
            } else {
                ConnLog.exception("SubscribeRequest", "uid 不能为null", new Throwable("uid 不能为null"));
            }
        } catch (JSONException e) {
            ConnLog.exception("SubscribeRequest", "协议构建异常", e);
        }
        packet.setJson(body);

        return packet;
    }

    // action, then domain, group, topic and liveid, each prefixed by its UInt16 length
    private static byte[] encode(UInt16 action, SubscribeParams params) {
        byte[] domain = ByteUtils.toBytes("domain");
        UInt16 domainLen = UInt16.of(domain.length);
        byte[] group = ByteUtils.toBytes("group");
        UInt16 groupLen = UInt16.of(group.length);
        byte[] topic = ByteUtils.toBytes(params.topic);
        UInt16 topicLen = UInt16.of(topic.length);
        byte[] liveid = ByteUtils.toBytes(params.liveId);
        UInt16 liveidLen = UInt16.of(liveid.length);

        // The fixed 10 bytes hold the action and the four length fields, two bytes each; with
        // strings of 6, 5, 8 and 8 bytes the buffer is 37 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(10
                + domainLen.getValue()
                + groupLen.getValue()
                + topicLen.getValue()
                + liveidLen.getValue());

        action.write(buffer);
        domainLen.write(buffer);
        buffer.put(domain);
        groupLen.write(buffer);
        buffer.put(group);
        topicLen.write(buffer);
        buffer.put(topic);
        liveidLen.write(buffer);
        buffer.put(liveid);

        // The allocation matches the writes exactly, so the backing array is the whole body with
        // no unused tail.
        return buffer.array();
    }

}
