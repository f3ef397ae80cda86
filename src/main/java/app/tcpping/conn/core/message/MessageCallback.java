/*
 * Receives how one send ended: success with a body and cost, or failure with a code and cause.
 */
package app.tcpping.conn.core.message;

import org.json.JSONObject;

/**
 * The outcome of sending one packet.
 */
public interface MessageCallback {
    void onSuccess(JSONObject body, long costMs);

    void onFailure(int code, Throwable cause, JSONObject body, long costMs);
}
