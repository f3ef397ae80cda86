/*
 * Callback for a one-off config refresh, receiving either the built connection config or a numeric
 * error code with a message.
 */
package p.a.e.a.config;

import app.sdk.link.session.config.ConnectionConfig;

public interface ConfigListener {
    void onSuccess(ConnectionConfig config);
    void onError(int errorCode, String msg);
}
