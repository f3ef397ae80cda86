/*
 * Fans each connection stage event out to every handler registered on it, so one channel can feed
 * a logger, a cost recorder and others at once. Handlers sit in a copy-on-write list, and each
 * dispatch loop walks a snapshot of it. A handler added or removed while an event is being
 * delivered therefore takes effect from the next event, and the loop is never broken. Handlers are
 * called in the order they were added, on the thread that raised the event.
 */
package app.tcpping.conn.core.listener;

import java.util.concurrent.CopyOnWriteArrayList;

import app.tcpping.conn.event.ChannelHandler;

/**
 * Passes every stage event on to the handlers added.
 */
public class ConnEventListener implements ChannelHandler {
    /**
     * Copy-on-write suits this list because dispatch happens on every stage, while registration is
     * rare.
     */
    private final CopyOnWriteArrayList<ChannelHandler> handlers = new CopyOnWriteArrayList<>();

    public void addHandler(ChannelHandler handler) {
        if (handler != null) {
            // addIfAbsent compares with equals, so a handler registered twice still gets each
            // event once; a null handler is ignored.
            handlers.addIfAbsent(handler);
        }
    }

    public void removeHandler(ChannelHandler handler) {
        handlers.remove(handler);
    }

    public void release() {
        // After clearing, events are still accepted but reach no one.
        handlers.clear();
    }

    @Override
    public void onConnectStart(String host, int port) {
        // If a handler throws, the exception leaves this method and the handlers after it miss
        // this event.
        for (ChannelHandler h : handlers) h.onConnectStart(host, port);
    }

    @Override
    public void onConnectSuccess(String host, int port, long used) {
        for (ChannelHandler h : handlers) h.onConnectSuccess(host, port, used);
    }

    @Override
    public void onConnectCancel(String host, int port, long used) {
        for (ChannelHandler h : handlers) h.onConnectCancel(host, port, used);
    }

    @Override
    public void onConnectTimeout(Throwable cause, long used) {
        for (ChannelHandler h : handlers) h.onConnectTimeout(cause, used);
    }

    @Override
    public void onConnectFailure(Throwable cause, long used) {
        for (ChannelHandler h : handlers) h.onConnectFailure(cause, used);
    }

    @Override
    public void onHandshakeStart(long timeout) {
        for (ChannelHandler h : handlers) h.onHandshakeStart(timeout);
    }

    @Override
    public void onHandshakeSuccess(long timeout, long used) {
        for (ChannelHandler h : handlers) h.onHandshakeSuccess(timeout, used);
    }

    @Override
    public void onHandshakeFailure(long timeout, long used) {
        for (ChannelHandler h : handlers) h.onHandshakeFailure(timeout, used);
    }

    @Override
    public void onHandshakeCancel(long timeout, long used) {
        for (ChannelHandler h : handlers) h.onHandshakeCancel(timeout, used);
    }

    @Override
    public void onHandshakeTimeout(long used) {
        for (ChannelHandler h : handlers) h.onHandshakeTimeout(used);
    }

    @Override
    public void onLoginStart() {
        for (ChannelHandler h : handlers) h.onLoginStart();
    }

    @Override
    public void onLoginSuccess(long used) {
        for (ChannelHandler h : handlers) h.onLoginSuccess(used);
    }

    @Override
    public void onLoginFailure(long used) {
        for (ChannelHandler h : handlers) h.onLoginFailure(used);
    }

    @Override
    public void onLoginTimeout(long used) {
        for (ChannelHandler h : handlers) h.onLoginTimeout(used);
    }

    @Override
    public void onLoginCancel(long used) {
        for (ChannelHandler h : handlers) h.onLoginCancel(used);
    }
}
