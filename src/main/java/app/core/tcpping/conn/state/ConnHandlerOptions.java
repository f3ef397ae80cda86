/*
 * Collects error callbacks and calls each one in registration order when onError is invoked.
 */
package app.core.tcpping.conn.state;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Where the pipeline reports its errors.
 */
public class ConnHandlerOptions {
    private final CopyOnWriteArrayList<Consumer<Throwable>> errorListeners = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are kept, so a listener added twice is called twice; a listener that throws stops
     * the ones after it.
     */
    public void addErrorListener(Consumer<Throwable> listener) {
        errorListeners.add(listener);
    }

    public void onError(Throwable cause) {
        for (Consumer<Throwable> listener : errorListeners) {
            listener.accept(cause);
        }
    }
}
