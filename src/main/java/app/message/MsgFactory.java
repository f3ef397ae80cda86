/*
 * Builds outgoing ConnMessages. newMessage fills every header from injected providers: version
 * from SeqSupplier, sequence from SeqProvider and serial from AtomInfoProvider, plus default
 * flags, option and code and a zero session. The request builders then attach a payload. A JSON
 * body is wrapped with the user's uid, and with the gid when known. A JSON array is wrapped with
 * the uid only. Raw bytes are attached with extra data. SequenceGenerator is a locked counter that
 * can serve as the SeqProvider.
 */
package app.message;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.conn.message.ConnMessage;
import app.protocol.constants.EncryptFlags;
import app.protocol.constants.MsgSettings;
import app.protocol.constants.ResCodes;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt32;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public class MsgFactory {
    private final SeqProvider seqGenerator;
    private final GidProvider gidProvider;
    private final UserInfoProvider userInfoProvider;
    private final AtomInfoProvider atomInfoProvider;
    private final SeqSupplier seqSupplier;

    public MsgFactory(SeqProvider seqGenerator, GidProvider gidProvider, UserInfoProvider userInfoProvider, AtomInfoProvider atomInfoProvider, SeqSupplier seqSupplier) {
        this.seqGenerator = seqGenerator;
        this.gidProvider = gidProvider;
        this.userInfoProvider = userInfoProvider;
        this.atomInfoProvider = atomInfoProvider;
        this.seqSupplier = seqSupplier;
    }

    private UInt32 atomInfo() {
        return atomInfoProvider.get();
    }

    private String gid() {
        return gidProvider.get();
    }

    private UInt16 seq() {
        return seqSupplier.get();
    }

    private UInt64 userInfo() {
        return userInfoProvider.get();
    }

    private UInt16 nextSeq() {
        return seqGenerator.get();
    }

    // 构建上行消息包, 包装body
    public ConnMessage buildRequest(UInt16 cmd, JSONObject body) {
        ConnMessage msg = newMessage(cmd);
        msg.setPayload(wrapUplink(body));
        return msg;
    }

    public ConnMessage buildRawRequest(UInt16 cmd, byte[] body, JSONObject extra) {
        ConnMessage msg = newMessage(cmd);
        // A null body leaves the payload unset; extra is attached either way.
        if (body != null) {
            msg.setRawPayload(body, false);
        }
        msg.setExtra(extra);
        return msg;
    }

    public ConnMessage buildRequestWithBody(UInt16 cmd, JSONObject body, JSONObject extra) {
        ConnMessage msg = newMessage(cmd);
        msg.setPayload(wrapUplink(body));
        msg.setExtra(extra);
        return msg;
    }

    public ConnMessage buildArrayRequest(UInt16 cmd, JSONArray body, String tag) {
        ConnMessage msg = newMessage(cmd);
        msg.setTag(tag);
        msg.setPayload(wrapArray(body));
        return msg;
    }

    /**
     * Each call takes one value from the sequence provider, so a message that is built and
     * discarded still advances the sequence.
     */
    public ConnMessage newMessage(UInt16 cmd) {
        ConnMessage msg = new ConnMessage();
        msg.flags = EncryptFlags.DEFAULT;
        msg.version = seq();
        msg.option = MsgSettings.DEFAULT;
        msg.cmd = cmd;
        msg.sequence = nextSeq();
        msg.session = UInt32.of(0L);
        msg.serial = atomInfo();
        msg.code = ResCodes.DEFAULT;
        return msg;
    }

    /**
     * 上行消息包装
     * {
     *     "uid": 0,
     *     "bus_buf": {},
     *     "gid": ""
     * }
     */
    public JSONObject wrapUplink(JSONObject body) {
        String gid = gid();
        UInt64 uid = userInfo();
        try {
            final JSONObject newInfo = new JSONObject();
            newInfo.put("uid", uid.value);
            newInfo.put("bus_buf", body);
            // With an empty or null gid, the wrapper holds only uid and bus_buf and body is
            // untouched. Otherwise gid goes into both the wrapper and body, and body also gets a
            // clientId derived from the uid. Body is modified in place.
            if (!TextUtils.isEmpty(gid)) {
                newInfo.put("gid", gid);
                if (body != null) {
                    body.put("gid", gid);
                    body.put("clientId", ByteUtils.toClientId(uid.value));
                }
            }
            return newInfo;
        } catch (JSONException e) {
            // On a JSON error the caller gets the unwrapped body back instead of a wrapper.
            ConnLog.exception(
                    "MsgFactory",
                    "上行消息包装异常",
                    e);
        }

        return body;
    }

    /**
     * 上行消息包装
     * {
     *     "uid": 0,
     *     "bus_buf": []
     * }
     */
    public JSONObject wrapArray(JSONArray body) {
        UInt64 uid = userInfo();
        try {
            final JSONObject newInfo = new JSONObject();
            newInfo.put("uid", uid.value);
            newInfo.put("bus_buf", body);
            return newInfo;
        } catch (JSONException impossible) {
            throw new RuntimeException(
                    "impossible", impossible);
        }
    }

    /**
     * 序列号供应商
     */
    public interface SeqProvider {
        UInt16 get();
    }

    /**
     * userInfo 用户信息
     */
    public interface UserInfoProvider {

        UInt64 get();
    }

    /**
     * gid 供应商
     */
    public interface GidProvider {
        String get();
    }

    /**
     * seq 供应商
     */
    public interface SeqSupplier {
        UInt16 get();
    }

    /**
     * atomInfo
     */
    public interface AtomInfoProvider {
        UInt32 get();
    }

    /**
     * Counter-based SeqProvider; the first call returns 1.
     */
    public static class SequenceGenerator implements MsgFactory.SeqProvider {
        private int counter = 0;


        @Override
        public UInt16 get() {
            // Locking on the instance gives concurrent callers distinct increments.
            synchronized (this) {
                counter++;
                // After Integer.MAX_VALUE the increment wraps negative, and the counter restarts
                // at 0.
                if (counter < 0) {
                    counter = 0;
                }
                // Values run from 0 to 65534: counter 1 gives 1, 65535 gives 0, and 65536 gives 1
                // again.
                return UInt16.of(counter % 65535);
            }
        }
    }
}
