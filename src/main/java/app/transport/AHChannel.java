/*
 * Base for message channels of type T. Subclasses open, send and close the connection, while this
 * class routes transport events to the inherited dispatch methods and hands each decoded message
 * to every registered message callback. The codec and length decoder are set from outside and read
 * by subclasses.
 */
package app.transport;

import java.util.concurrent.CopyOnWriteArraySet;

import app.base.comm.conn.connect.Connector;
import app.conn.address.Address;
import app.conn.callback.SendCallback;
import app.conn.callback.ValueCallback;
import app.transport.codec.CodecPipeline;
import event.EventDispatcher;
import event.payload.ConnectedEvent;
import event.payload.DataEvent;
import event.payload.ErrorEvent;
import sdk.comm.conn.base.common.codec.frame.LengthDecoder;

/**
 * A transport channel (TcpChannel): it opens a socket, turns messages into bytes through its codec
 * and back, and reports its events to its EventListeners.
 */
public abstract class AHChannel<T> extends EventDispatcher {

    /**
     * Volatile, so a codec or decoder set on one thread is seen by the threads doing I/O.
     */
    protected volatile CodecPipeline<byte[], T> codec;
    protected volatile LengthDecoder lengthDecoder;
    /**
     * Copy-on-write: onMessage iterates a snapshot, so a callback may add or remove callbacks
     * while it is being called. Adding the same callback twice keeps one entry.
     */
    private final CopyOnWriteArraySet<ValueCallback<T>> messageCallbacks = new CopyOnWriteArraySet<>();

    public void setCodec(CodecPipeline<byte[], T> codec) {
        this.codec = codec;
    }

    public void setLengthDecoder(LengthDecoder lengthDecoder) {
        this.lengthDecoder = lengthDecoder;
    }

    public void addMessageCallback(ValueCallback<T> callback) {
        messageCallbacks.add(callback);
    }

    public void removeMessageCallback(ValueCallback<T> callback) {
        messageCallbacks.remove(callback);
    }

    /** Connect, data (closed) and error events go to their own callbacks; anything else to onEvent. */
    public void onEvent(Object event) {
        if (event instanceof ConnectedEvent) {
            dispatchConnect((ConnectedEvent) event);
        } else if (event instanceof DataEvent) {
            dispatchData((DataEvent) event);
        } else if (event instanceof ErrorEvent) {
            dispatchError((ErrorEvent) event);
        } else {
            dispatch(event);
        }
    }

    /**
     * Goes straight to dispatch and skips the type routing of onEvent, so even a ConnectedEvent
     * sent here reaches only the general path.
     */
    public void onUserEvent(Object event) {
        dispatch(event);
    }

    /** A decoded inbound message. */
    public void onMessage(T message) {
        for (ValueCallback<T> callback : messageCallbacks) {
            callback.onValue(message);
        }
    }

    public abstract String getType();

    public abstract String getId();

    public abstract Address getAddress();

    public abstract boolean isActive();

    public abstract void close();

    public abstract Connector.OpenHandle connect(Connector.ConnectCallback callback);

    public abstract void send(T message, SendCallback callback);
}
