/*
 * Builds response maps keyed dm_error, error_msg and data, the same field names RadarConfigManager
 * reads from RadarConfigResponse. Success carries dm_error 0 and optional data; failure carries a
 * code and a message.
 */
package app.response;

import java.util.HashMap;
import java.util.Map;

import app.json.JsonUtils;

public class ResponseMaps {

    private static final String KEY_ERROR = "dm_error";
    private static final String KEY_ERROR_MSG = "error_msg";
    private static final String KEY_DATA = "data";

    public static Map<String, Object> createSuccessResult() {
        Map<String, Object> result = new HashMap<>();
        result.put(KEY_ERROR, 0);
        return result;
    }

    public static Map<String, Object> toResultMap(Object object) {
        // Round-trips the object through Gson JSON into a HashMap, so nested objects become maps
        // and numbers become Double. A null object yields null data.
        String json = JsonUtils.getGson().toJson(object);
        HashMap hashMap = JsonUtils.getGson().fromJson(json, HashMap.class);
        return wrapInData(hashMap);
    }

    public static Map<String, Object> wrapInData(Map<String, Object> data) {
        Map<String, Object> result = createSuccessResult();
        result.put(KEY_DATA, data);
        return result;
    }

    public static Map<String, Object> createErrorResult(int errorCode, String errorMsg) {
        Map<String, Object> result = new HashMap<>();
        result.put(KEY_ERROR, errorCode);
        result.put(KEY_ERROR_MSG, errorMsg);
        return result;
    }
}
