/*
 * Sends requests through NetworkManager and passes each response or error to the caller's callback
 * in a set order. Each request is keyed in pendingTasks by a nanoTime id, with a null value while
 * it is in flight. When its result arrives, dispatchInOrder runs it now, parks it, or drops it.
 * Both methods lock the instance, so the map only changes under that one lock.
 */
package app.radar.config2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import okhttp3.Headers;

import app.net.model.RequestConfig;
import app.network.NetworkManager;
import p.a.t.callback.ProgressResponseCallback;

public class OrderedRequestDispatcher {
  private final HashMap<Long, Runnable> pendingTasks = new HashMap<Long, Runnable>();
  private final boolean latestOnly;

  public OrderedRequestDispatcher(boolean latestOnly) {
    this.latestOnly = latestOnly;
  }

  public synchronized void request(
      RequestConfig requestConfig, final ProgressResponseCallback<String> callback) {
    // nanoTime increases, so sorted ids follow the order in which requests were issued.
    final long id = System.nanoTime();
    pendingTasks.put(id, null);
    NetworkManager.getInstance()
        .getForObjectWithCode(
            requestConfig,
            new ProgressResponseCallback<String>() {
              @Override
              public void onError(int code, String error, Throwable throwable) {
                dispatchInOrder(id, () -> callback.onError(code, error, throwable));
              }

              @Override
              public void onResponse(
                  String body, int code, Headers response, String originalUrl) {
                dispatchInOrder(
                    id, () -> callback.onResponse(body, code, response, originalUrl));
              }
            });
  }

  // In latest-only mode only the newest request's result is delivered; otherwise results
  // are held back until all earlier requests have completed.
  private synchronized void dispatchInOrder(long id, final Runnable runnable) {
    if (!pendingTasks.containsKey(id)) {
      return;
    }
    Set<Long> keySet = pendingTasks.keySet();
    ArrayList<Long> keys = new ArrayList<>();
    for (Long key : keySet) {
      if (key != null) {
        keys.add(key);
      }
    }
    Collections.sort(keys, Long::compareTo);
    if (latestOnly) {
      Long lastKey = keys.isEmpty() ? null : keys.get(keys.size() - 1);
      // Clearing drops the older ids, so their later results stop at the containsKey check.
      if (lastKey == null || lastKey == id) {
        pendingTasks.clear();
        runnable.run();
        return;
      }
      pendingTasks.remove(id);
      return;
    }
    ArrayList<Runnable> runnables = new ArrayList<>();
    for (Long key : keys) {
      // Keys are sorted, so any older pending request makes this result wait under its own id.
      // Example: with A<B<C, if B finishes first it is parked. When A finishes, A runs, then the
      // parked B, and the loop stops at C if C is still in flight.
      if (id > key) {
        pendingTasks.put(
            id,
            runnable);
        return;
      }
      Runnable task = pendingTasks.get(key);
      if (task != null) {
        pendingTasks.remove(key);
        runnables.add(task);
      } else if (key > id) {
        break;
      }
    }
    pendingTasks.remove(id);
    runnable.run();
    for (Runnable task : runnables) {
      if (task != null) {
        task.run();
      }
    }
  }
}
