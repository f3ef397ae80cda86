/*
 * Holds the specs waiting on one connection and offers every inbound message to each of them,
 * leaving the matching to the specs.
 */
package app.connection.pending;

import java.util.concurrent.CopyOnWriteArraySet;

import app.conn.message.ConnMessage;

/** The specs waiting on a connection; each inbound message is offered to all of them. */
public class PendingChannels {
    /**
     * A copy-on-write set ignores duplicates and lets a spec remove itself from inside onMessage,
     * since resolve iterates over a snapshot.
     */
    private final CopyOnWriteArraySet<ChannelSpec> specs = new CopyOnWriteArraySet<>();

    public void add(ChannelSpec spec) {
        if (spec != null) {
            specs.add(spec);
        }
    }

    public void remove(ChannelSpec spec) {
        specs.remove(spec);
    }

    public void clear() {
        specs.clear();
    }

    public void resolve(ConnMessage message) {
        for (ChannelSpec spec : specs) {
            spec.onMessage(message);
        }
    }
}
