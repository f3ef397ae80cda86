/*
 * Keeps one subscribe id attached to a connection by pairing a ConnSubscriber, which sends the
 * subscribe and unsubscribe requests over the channels, with a ChannelDispatcher started alongside
 * it. subscribe records the connection, registers a state listener on it and starts both.
 * unsubscribe clears the connection and reverses those steps. The listener stops the dispatcher
 * once a successful subscribe or resubscribe result for this id is dispatched, or on disconnect or
 * shutdown, and restarts it after a login while a connection is still recorded. The connection
 * field is read from those listener callbacks, so it is volatile and each reader copies it once.
 */
package app.subscribe;

import app.conn.error.ConnException;
import app.conn.util.ConnLog;
import app.connection.CallbackUtils;
import app.connection.Connection;
import app.connection.ResultCallback;
import app.login.event.LoginResultEvent;
import p.a.e.c.d.state.ConnStateListener;
import app.subscribe.conn.ConnSubscriber;
import app.sdk.comm.core.subscribe.dispatch.ChannelDispatcher;
import app.sdk.comm.core.subscribe.event.SubscribeResultEvent;

import tech.fenmeria.comm.conn.core.uint.UInt16;

public class ChannelSubscriber extends SubscriberBase {

    /**
     * The identity hash tells instances apart in the log.
     */
    private final String logTag = "Subscriber-" + System.identityHashCode(this);

    private volatile Connection connection;
    private final ConnSubscriber connSubscriber;
    private final ChannelDispatcher dispatcher;
    private final ConnStateListener listener;

    public ChannelSubscriber(String subscribeId) {
        super(subscribeId);
        connSubscriber = new ConnSubscriber(subscribeId);
        dispatcher = new ChannelDispatcher(subscribeId);
        // A single listener instance is kept so the same object that subscribe adds can later be
        // removed by unsubscribe.
        listener = createListener();
    }

    public void subscribe(Connection conn, ResultCallback callback) {
        // Calling subscribe again first tears down the previous subscription and dispatcher; null
        // callbacks mean those teardown results are not reported.
        if (connection != null) {
            connSubscriber.unsubscribe(null);
            dispatcher.stop(null);
        }

        ConnLog.info(logTag, "subscribe: " + subscribeId);
        // The connection is stored before the observer is added, so an onLoginEnd arriving right
        // away can restart the dispatcher.
        connection = conn;
        conn.addObserver(listener);
        connSubscriber.subscribe(conn, callback);
        // The dispatcher starts with each subscribe and is stopped again by the listener once this
        // id's subscribe result succeeds.
        dispatcher.start(conn, null);
    }

    public void unsubscribe(ResultCallback callback) {
        // Copied once so the null check and the teardown act on the same connection even if the
        // field is rewritten meanwhile.
        Connection temp = connection;
        // Cleared first so that a later onLoginEnd finds null and does not restart the
        // dispatcher.
        connection = null;
        if (temp != null) {
            ConnLog.info(logTag, "unsubscribe: " + subscribeId);
            temp.removeObserver(listener);
            connSubscriber.unsubscribe(callback);
            dispatcher.stop(null);
        } else {
            // With nothing subscribed the caller still gets a failure, code 2002, instead of
            // silence.
            CallbackUtils.notifyFailure(callback,
                    2002,
                    new ConnException("no connection"),
                    null);
        }
    }

    private ConnStateListener createListener() {
        return new ConnStateListener() {
            @Override
            public void onDispatch(Object object) {
                if (object instanceof SubscribeResultEvent) {
                    SubscribeResultEvent event = (SubscribeResultEvent) object;
                    boolean isSuccess = event.success;
                    String subId = event.subscribeId;
                    UInt16 action = event.action;
                    // Results for other ids and for unsubscribe actions are ignored; only this
                    // id's subscribe or resubscribe counts.
                    boolean checkSub = subscribeId.equals(subId);
                    boolean isSubAction = SubscribeParams.SUBSCRIBE_ACTION.equals(action)
                            || SubscribeParams.RESUBSCRIBE_ACTION.equals(action);
                    // a successful (re)subscribe of this id stops the dispatcher
                    if (isSuccess && checkSub && isSubAction) {
                        dispatcher.stop(null);
                    }
                }
            }

            @Override
            public void onDisconnected() {
                // Disconnect and shutdown stop the dispatcher; only onLoginEnd starts it again.
                dispatcher.stop(null);
            }

            @Override
            public void onLoginEnd(LoginResultEvent result) {
                // Read once into a local so the null check and the start use the same value.
                Connection conn = connection;
                if (conn != null) {
                    dispatcher.start(conn, null);
                }
            }

            @Override
            public void onShutdown() {
                dispatcher.stop(null);
            }
        };
    }

}
