/*
 * Immutable notice that a subscribe for subscribeId went out on a channel of the given type;
 * toString formats both fields for logs.
 */
package app.sdk.comm.core.subscribe.event;

/** A subscribe request went out on a channel. */
public class SubscribeStartEvent {
    public final String subscribeId;
    public final String type;

    public SubscribeStartEvent(String subscribeId, String type) {
        this.subscribeId = subscribeId;
        this.type = type;
    }

    @Override
    public String toString() {
        return "SubscribeStartEvent{subscribeId='" + subscribeId + "', type='" + type + "'}";
    }
}
