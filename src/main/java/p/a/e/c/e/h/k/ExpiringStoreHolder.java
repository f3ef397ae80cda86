/*
 * Wraps an ExpiringStore: put and clear run under the holder's lock, while contains reaches the
 * store without it.
 */
package p.a.e.c.e.h.k;

import java.util.concurrent.TimeUnit;

import app.expiring.ExpiringStore;

public class ExpiringStoreHolder<T> {
    private final ExpiringStore<T> store;
    public ExpiringStoreHolder(ExpiringStore<T> store) {
        this.store = store;
    }

    public boolean contains(T key) {
        return store.contains(key);
    }

    public synchronized void put(T key, long time, TimeUnit unit) {
        store.put(key, time, unit);
    }

    public synchronized void clear() {
        store.clear();
    }
}
