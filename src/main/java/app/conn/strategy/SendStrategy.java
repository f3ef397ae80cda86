/*
 * Routes outgoing messages onto one of a connection's channels. Each public send method picks a
 * channel through selectChannel, using stored per-method scores and the current RTT threshold.
 * When the type equals ConnSettings.uniqueMsgType it adds a max-id to the header, then hands the
 * message to the channel. When no channel is found, the callback receives failure code 2002 and
 * the method returns null, so callers must handle a null result.
 */
package app.conn.strategy;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.conn.callback.SendCallback;
import app.conn.callback.SendReporter;
import app.protocol.constants.ConnSettings;
import app.conn.message.ConnMessage;
import p.a.e.c.e.h.k.RecentRecords;
import app.conn.unique.UniqueIdHelper;
import app.conn.util.ConnLog;
import app.connection.Connection;
import app.connection.ConnChannel;
import app.rtt.RttStats;
import app.sdk.rtt.model.ChannelInfo;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt8;

public class SendStrategy {

    /**
     * Wraps the recent-record store given to the constructor and supplies the max-id value.
     */
    private final UniqueIdHelper uniqueHelper;

    public SendStrategy(RecentRecords recentRecords) {
        this.uniqueHelper = new UniqueIdHelper(recentRecords);
    }

    public ConnMessage send(@NonNull Connection connection,
                            @NonNull UInt16 type,
                            @NonNull JSONObject object,
                            @Nullable SendCallback reporter) {
        ConnChannel channel = this.selectChannel(connection);
        if (null != channel) {
            // A fresh header object is built for each call, so the max-id step never touches the
            // caller's body object.
            JSONObject jo = new JSONObject();
            this.attachMaxId(type, jo);
            return channel.sendJson(type, object, jo, reporter);
        }
        SendReporter.notifyFailure(reporter, 2002, "send msg failed, no active channel");
        return null;
    }

    public ConnMessage sendBytes(@NonNull Connection connection,
                                 @NonNull UInt16 type,
                                 @NonNull byte[] body,
                                 @NonNull JSONObject reqHeader,
                                 @Nullable SendCallback reporter) {
        ConnChannel channel = this.selectChannel(connection);
        if (null != channel) {
            // Unlike send, this adds max-id to the caller's own reqHeader object, so the caller
            // sees the change after the call.
            this.attachMaxId(type, reqHeader);
            return channel.sendBytes(type, body, reqHeader, reporter);
        }
        SendReporter.notifyFailure(reporter, 2002, "send msg failed, no active channel");
        return null;
    }

    public ConnMessage sendArray(@NonNull Connection connection,
                                 @NonNull UInt16 type,
                                 @NonNull UInt8 v2,
                                 @NonNull JSONArray array,
                                 @Nullable String header,
                                 @Nullable SendCallback reporter) {
        ConnChannel channel = this.selectChannel(connection);
        if (null != channel) {
            // The header arrives as a string, so prepareMessage parses it, adds max-id and
            // serializes it again before the channel call.
            return channel.sendArray(type, v2, array, this.prepareMessage(type, header), reporter);
        }
        SendReporter.notifyFailure(reporter, 2002, "send msg failed, no active channel");
        return null;
    }

    private void attachMaxId(@NonNull UInt16 type, @NonNull JSONObject header) {
        if (ConnSettings.uniqueMsgType.equals(type)) {
            uniqueHelper.attachMaxId(header);
        }
    }

    @Nullable
    private String prepareMessage(@NonNull UInt16 type, @Nullable String msg) {
        // For any other type, or when the string is not valid JSON, the original string is
        // returned unchanged. A null or empty string becomes an object holding only max-id, or
        // "{}" when no latest id exists.
        if (ConnSettings.uniqueMsgType.equals(type)) {
            try {
                JSONObject jsonObject =
                    TextUtils.isEmpty(msg) ? new JSONObject() : new JSONObject(msg);
                this.uniqueHelper.attachMaxId(jsonObject);
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * Picks the channel with the lowest stored score above the threshold,
     * otherwise the first active channel; null when there is none.
     */
    @Nullable
    private ConnChannel selectChannel(@NonNull Connection connection) {
        Map<String, ConnChannel> channelMap = connection.getObservers().getChannels();
        if (channelMap.isEmpty()) {
            ConnLog.warn("SendStrategy", "send msg failed, no active channels");
            return null;
        }
        ChannelInfo info = RttStats.getInstance().getResult();
        // Only a score that is non-negative, above rttThreshold and below the best so far
        // qualifies. With threshold 100 and scores a=150, b=120 and c=80, c is rejected and b wins
        // with 120. Missing scores read as -1 and never qualify.
        int best = Integer.MAX_VALUE;
        int rttThreshold = info.rttThreshold;
        String method = null;
        for (String m : channelMap.keySet()) {
            if (!TextUtils.isEmpty(m)) {
                int score = ScoreStore.getInstance().getScore(m);
                if (score >= 0 && rttThreshold < score && score < best) {
                    method = m;
                    best = score;
                }
            }
        }
        ConnChannel channel = null;
        Iterator<ConnChannel> iterator = channelMap.values().iterator();
        // With no qualifying method, the first value in the map's iteration order is used; the
        // non-empty check above guarantees that one exists.
        if (TextUtils.isEmpty(method)) {
            if (iterator.hasNext()) {
                channel = iterator.next();
            }
        } else {
            channel = channelMap.get(method);
        }
        return channel;
    }


}
