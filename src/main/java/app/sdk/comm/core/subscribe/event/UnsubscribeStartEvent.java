/*
 * Immutable notice that an unsubscribe for subscribeId went out on a channel of the given type;
 * toString formats both fields for logs.
 */
package app.sdk.comm.core.subscribe.event;

/** A unsubscribe request went out on a channel. */
public class UnsubscribeStartEvent {
    public final String subscribeId;
    public final String type;

    public UnsubscribeStartEvent(String subscribeId, String type) {
        this.subscribeId = subscribeId;
        this.type = type;
    }

    @Override
    public String toString() {
        return "UnsubscribeStartEvent{subscribeId='" + subscribeId + "', type='" + type + "'}";
    }
}
