/*
 * A thread-safe set of TopicSubscribers; notify hands one message to each of them in turn, on the
 * caller's thread.
 */
package sdk.core.comm.conn.base.topic;

import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArraySet;

import app.conn.util.ConnLog;

/** The topic subscribers; each topic message goes to all of them. */
public class SubscriberRegistry {
    /**
     * With copy-on-write, an add or remove during notify leaves the running loop on the set as it
     * was when the loop began. An equal subscriber is stored only once.
     */
    private final CopyOnWriteArraySet<TopicSubscriber> subscribers = new CopyOnWriteArraySet<>();

    public void add(TopicSubscriber subscriber) {
        if (subscriber != null) {
            subscribers.add(subscriber);
        }
    }

    public void remove(TopicSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void notify(JSONObject message) {
        for (TopicSubscriber subscriber : subscribers) {
            // A failing subscriber is logged and skipped, so the rest still get the message.
            try {
                subscriber.onMessage(message);
            } catch (Exception e) {
                ConnLog.error("SubscriberRegistry", "subscriber failed", e);
            }
        }
    }
}
