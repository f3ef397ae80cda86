/*
 * Forwards success or failure to a FetchCallback, doing nothing when it is null.
 */
package app.timeconfig.fetch;

import app.timeconfig.model.TimeConfig;

public final class FetchCallbacks {
    public static void notifySuccess(FetchCallback cb, TimeConfig config) {
        if (cb != null) cb.onSuccess(config);
    }

    public static void notifyFailure(FetchCallback cb, int code, String message, Throwable e) {
        if (cb != null) cb.onFailure(code, message, e);
    }
}
