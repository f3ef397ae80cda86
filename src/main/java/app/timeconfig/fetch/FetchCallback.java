/*
 * Two-outcome callback for a TimeConfig fetch: the config, or an error.
 */
package app.timeconfig.fetch;

import app.timeconfig.model.TimeConfig;

public interface FetchCallback {
    void onSuccess(TimeConfig config);
    void onFailure(int code, String message, Throwable e);
}
