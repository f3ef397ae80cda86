/*
 * Remembers the most recent keys in insertion order and evicts the oldest once more than capacity
 * are held.
 */
package app.core.tcpping.conn.handler.message.reliable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The keys of the latest packets received, at most capacity of them.
 */
public class SequenceCache {
    private final Map<String, Boolean> keys;

    public SequenceCache(final int capacity) {
        this.keys = new LinkedHashMap<String, Boolean>(16, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > capacity;
            }
        };
    }

    /** False when the key was already there. */
    public synchronized boolean add(String key) {
        // Synchronized because LinkedHashMap is not thread-safe. Example, capacity 2: adding a, b,
        // c evicts a, so a later add of a returns true again, while adding c before that returns
        // false.
        return keys.put(key, Boolean.TRUE) == null;
    }
}
