/*
 * Same success and failure contract as FetchCallback, as a separate interface.
 */
package app.timeconfig.fetch;

import app.timeconfig.model.TimeConfig;

public interface FetchListener {
    void onSuccess(TimeConfig config);
    void onFailure(int code, String message, Throwable e);
}
