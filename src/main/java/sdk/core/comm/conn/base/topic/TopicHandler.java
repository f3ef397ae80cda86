/*
 * Once a registry is attached, splits each TOPIC_MSG body into nodes and passes every node to the
 * registry's notify; all other commands are dropped.
 */
package sdk.core.comm.conn.base.topic;

import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.protocol.constants.ConnSettings;
import p.a.e.c.d.state.ConnStateListener;

/**
 * Feeds topic messages of the connection (command TOPIC_MSG) to the subscriber registry, one call
 * per node of the body.
 */
public class TopicHandler implements ConnStateListener {
    private volatile SubscriberRegistry registry;

    public void attach(SubscriberRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onMessage(ConnMessage message) {
        // Read once, so a concurrent attach cannot swap the registry between the null check and
        // the parse.
        final SubscriberRegistry target = registry;
        if (target == null || !ConnSettings.TOPIC_MSG.equals(message.cmd)) {
            return;
        }
        ByteUtils.parseNodes(message.getBody(), target::notify);
    }
}
