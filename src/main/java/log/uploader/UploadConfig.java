/*
 * Holds an unchanging LogUploadConfig, built by the plugin's init call, that gives the manager the
 * context, business name and three endpoint URLs it was constructed with.
 */
package log.uploader;

import android.content.Context;

import app.logupload.LogUploadConfig;

class UploadConfig implements LogUploadConfig {

    private final String bizName;
    private final String tokenUrl;
    private final String queryStatusUrl;
    private final String updateResultUrl;
    private final Context context;

    UploadConfig(final Context context,
                 final String bizName,
                 final String tokenUrl,
                 final String queryStatusUrl,
                 final String updateResultUrl) {
        this.context = context;
        this.bizName = bizName;
        this.tokenUrl = tokenUrl;
        this.queryStatusUrl = queryStatusUrl;
        this.updateResultUrl = updateResultUrl;
    }

    /**
     * The token URL is what the manager receives as its upload URL.
     */
    @Override
    public String getUploadUrl() {
        return tokenUrl;
    }

    @Override
    public String getResultUpdateUrl() {
        return updateResultUrl;
    }

    /**
     * A null bizName is reported as an empty string; the other getters return their fields exactly
     * as given.
     */
    @Override
    public String getAppName() {
        return bizName == null ? "" : bizName;
    }

    @Override
    public String getStatusQueryUrl() {
        return queryStatusUrl;
    }

    @Override
    public Context getContext() {
        return context;
    }
}
