package app.velterel;

import org.json.JSONObject;

/**
 * onObject may fire several times per parse, once per valid element.
 */
public interface VelteRelCallback {
    /**
     * 当解析到或传入一个 JSONObject（bus_buf中的单条数据，或者顶层对象本身）时调用。
     */
    void onObject(JSONObject obj);

    /**
     * 当发生错误时调用。
     *
     * @param message 详细的错误说明
     */
    void onError(String message);
}
