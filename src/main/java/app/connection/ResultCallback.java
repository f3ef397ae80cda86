package app.connection;

import org.json.JSONObject;

public interface ResultCallback {
    /**
     * No-op instance for callers that need a callback but ignore the outcome. ConnectionManager
     * uses it when subscribing channels.
     */
    ResultCallback EMPTY =
            new ResultCallback() {
                @Override
                public void onSuccess(JSONObject response) {}

                @Override
                public void onFailure(int errorCode, Throwable error, JSONObject response) {}
            };

    /**
     * @param response 实际 response 可能为 nil
     */
    void onSuccess(JSONObject response);

    /**
     * @param response  实际 response 可能为 nil
     */
    void onFailure(int errorCode, Throwable error, JSONObject response);
}
