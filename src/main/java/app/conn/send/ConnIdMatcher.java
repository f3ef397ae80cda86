/*
 * Pairs a reply with its request when both carry a sequence with equal values.
 */
package app.conn.send;

import app.conn.message.ConnMessage;

/**
 * Conn ID 匹配器
 */
class ConnIdMatcher implements MessageMatcher {

    /**
     * Stateless, so this one instance is shared by every MessageSender built without an explicit
     * matcher.
     */
    static final ConnIdMatcher INSTANCE = new ConnIdMatcher();

    @Override
    public boolean matches(ConnMessage request, ConnMessage response) {
        // A request or reply without a sequence never matches anything.
        if (request.sequence == null) {
            return false;
        }
        if (response.sequence == null) {
            return false;
        }
        return request.sequence.getValue() == response.sequence.getValue();
    }

}
