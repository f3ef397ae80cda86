/*
 * Turns any payload into one JSON line through Gson. The tracker's fixed fields are appended last,
 * so they replace any payload field of the same name. Both drop cases only log a warning and
 * return null, and the caller must handle that.
 */
package app.tracker.builder;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.tracker.codec.StringCodecUtil;
import app.tracker.event.TrackEvent;
import app.util.SessionManager;
import app.util.TrackerLog;

/**
 * Builds one event line: the payload's own fields (an @Event object's fields, or a Map's entries),
 * then md_eid (the md path), md_etype, md_session (SessionManager's session id) and md_time (the
 * build time in ms); with needMdPath also md_path, the encoded track key of the md path.
 */
public class EventBuilder {
    private static final Gson GSON = new Gson();

    /**
     * @return the event, or null to drop it: no md path, or a payload that is not an object
     */
    public static TrackEvent build(Object payload, String mdPath, String etype, boolean needMdPath) {
        if (TextUtils.isEmpty(mdPath)) {
            TrackerLog.logWarn("EventBuilder: md_eid为空, 已丢弃该埋点");
            return null;
        }
        // Gson turns a String, number or collection into a non-object tree, so such payloads are
        // dropped below; a null payload becomes an empty object.
        JsonElement tree = payload == null ? new JsonObject() : GSON.toJsonTree(payload);
        if (!tree.isJsonObject()) {
            TrackerLog.logWarn(String.format("EventBuilder: 埋点参数不是对象, 已丢弃该埋点, md_eid=%s", mdPath));
            return null;
        }
        JsonObject json = tree.getAsJsonObject();
        // One timestamp feeds both md_time and the track key, so the two always agree.
        long now = System.currentTimeMillis();
        json.addProperty("md_eid", mdPath);
        json.addProperty("md_etype", etype);
        json.addProperty("md_session", SessionManager.getSessionId());
        json.addProperty("md_time", now);
        if (needMdPath) {
            json.addProperty("md_path", StringCodecUtil.buildTrackKey(now, mdPath, etype));
        }
        return new TrackEvent(GSON.toJson(json));
    }
}
