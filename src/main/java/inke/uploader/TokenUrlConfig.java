/*
 * An UploadConfig built from a single URL given at init. That URL is returned as the upload URL,
 * while the token URL, task prefix and chunk size are all computed by UploadDefaults from this
 * config.
 */
package inke.uploader;

import app.upload.UploadConfig;
import app.upload.UploadDefaults;

class TokenUrlConfig implements UploadConfig {

    private final String tokenUrl;

    TokenUrlConfig(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    @Override
    public String getUploadUrl() {
        return tokenUrl;
    }

    @Override
    public String getTokenUrl() {
        return UploadDefaults.getMultiFragmentTokenUrl(this);
    }

    @Override
    public String getTaskPrefix() {
        return UploadDefaults.getUploadHost(this);
    }

    @Override
    public int getChunkSizeLimit() {
        return UploadDefaults.getChunkSize(this);
    }
}
