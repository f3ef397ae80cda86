/*
 * A single-method callback, so a lambda can implement it.
 */
package sdk.core.comm.conn.base.topic;

import org.json.JSONObject;

/**
 * Receives each topic message (MessageListener on the Kotlin side).
 */
public interface TopicSubscriber {
    void onMessage(JSONObject message);
}
