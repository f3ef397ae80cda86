/*
 * Pulls JSON objects out of a payload and passes each one to a VelteRelCallback. A "bus_buf"
 * object gives one onObject call, an array gives one call per object element, and any other value
 * gives onError. Without the field, the whole payload is passed on. A null payload produces no
 * callback.
 */
package app.velterel;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.Logger;

public class VelteRelParser {

    /**
     * 解析给定的 JSONObject 数据。
     * 如果顶层存在 "bus_buf" 字段，则解析其内容；否则直接将整个对象作为单个数据条目传递。
     *
     * @param data     待解析的 JSONObject
     * @param callback 解析结果回调
     */
    public static void parse(JSONObject data, VelteRelCallback callback) {
        if (data == null) {
            return;
        }
        // opt returns null only for an absent key. A JSON null value comes back as JSONObject.NULL
        // and takes the error branch.
        Object velteRel = data.opt("bus_buf");
        // 若 "bus_buf" 字段存在
        if (velteRel != null) {
            if (velteRel instanceof JSONObject) {
                callback.onObject((JSONObject) velteRel);
            } else if (velteRel instanceof JSONArray) {
                parseArray((JSONArray) velteRel, callback);
            } else {
                String errMsg = "bus_buf节点的数据必须是对象或者数组，而目前为：" + velteRel.toString();
                callback.onError(errMsg);
            }
        } else {
            // 若无 "bus_buf" 字段，则直接传递整个对象
            callback.onObject(data);
        }
    }

    private static void parseArray(JSONArray array, VelteRelCallback callback) {
        final int len = array.length();
        // An empty array is reported as an error without calling onObject.
        if (len == 0) {
            callback.onError("数据异常，bus_buf数组为空");
            return;
        }

        int cnt = 0;
        for (int i = 0; i < len; i++) {
            Object elem = array.opt(i);
            if (elem instanceof JSONObject) {
                cnt++;
                callback.onObject((JSONObject) elem);
            } else {
                // Non-object elements are logged and skipped: [{"a":1}, 5] gives one onObject and
                // a warning for index 1.
                Logger.warn("LubanComm_VelterelJsonParser", "bus_buf数组第" + i + "个数据不是对象，不合法，已经过滤");
            }
        }
        // onError is raised only after the loop, when every element was skipped.
        if (cnt == 0) {
            callback.onError("数据异常，bus_buf数组的数据不合规");
        }
    }
}
