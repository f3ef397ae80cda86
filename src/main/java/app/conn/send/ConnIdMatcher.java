package app.conn.send;

import app.sdk.comm.conn.error.message.model.ConnMessage;

/**
 * Conn ID 匹配器
 */
class ConnIdMatcher implements MessageMatcher {

    /**
     * Stateless, so one shared instance serves all senders.
     */
    static final ConnIdMatcher INSTANCE = new ConnIdMatcher();

    @Override
    public boolean matches(ConnMessage request, ConnMessage response) {
        // A message without a conn id never matches anything.
        if (request.connId == null) {
            return false;
        }
        if (response.connId == null) {
            return false;
        }
        return request.connId.getValue() == response.connId.getValue();
    }

}
