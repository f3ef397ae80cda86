package comm.facade;

import org.json.JSONObject;

public interface ResultCallback {

    /**
     * Callback that ignores the result.
     */
    ResultCallback DEFAULT = ResultCallbacks::onResult;

    /**
     * code is 0 with msg "成功" on success. Otherwise it is the client's failure code or a local
     * one: 1004, 1005 or 2002.
     */
    void onResult(int code, String msg, JSONObject data);
}
