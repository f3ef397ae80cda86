/*
 * Caps a queue's size by polling head entries after each offer; with limit 0, even the new item is
 * removed.
 */
package app.sdk.rtt.util;

import java.util.Queue;

public final class QueueUtil {
    private QueueUtil() {
    }

    /** Adds the item, dropping the oldest ones beyond limit. */
    public static <T> void addLimited(T item, Queue<T> queue, int limit) {
        queue.offer(item);
        while (queue.size() > limit) {
            queue.poll();
        }
    }
}
