/*
 * Two ordered handler lists, inbound and outbound. Each runs over a message in the order its
 * handlers were added, and every handler gets the previous handler's result.
 */
package app.transport.handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handlers an inbound or outbound message passes through in order; a handler returning null stops
 * it.
 */
public class HandlerPipeline<T> {

    public interface Handler<T> {
        T handle(T message);
    }

    private final List<Handler<T>> inbound = new CopyOnWriteArrayList<>();
    private final List<Handler<T>> outbound = new CopyOnWriteArrayList<>();

    public void addInbound(Handler<T> handler) {
        inbound.add(handler);
    }

    public void addOutbound(Handler<T> handler) {
        outbound.add(handler);
    }

    public T handleInbound(T message) {
        return run(inbound, message);
    }

    public T handleOutbound(T message) {
        return run(outbound, message);
    }

    private T run(List<Handler<T>> handlers, T message) {
        T value = message;
        for (Handler<T> handler : handlers) {
            if (value == null) {
                return null;
            }
            // Unlike CodecPipeline, nothing is caught here, so a handler that throws stops the run
            // and the exception reaches the caller.
            value = handler.handle(value);
        }
        return value;
    }
}
