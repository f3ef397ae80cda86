/*
 * Supplies the tracker with the app, user and device details it asks for. The upload URL is fixed
 * at construction. Identity and device fields are read from the AtomSdk model on every call, so
 * they follow later changes to that model. The remaining fields either go to TrackerFieldsKt
 * helpers, which receive this instance, or return fixed values.
 */
package p.analytics.plugin;

import java.util.HashMap;

import okhttp3.OkHttpClient;

import app.atom.model.AtomSdk;
import app.tracker.AppInfo;
import app.tracker.TrackerFieldsKt;

public class UploadConfig implements AppInfo {

    /**
     * Set once by AnalyticsPlugin's init, which rejects a null or empty URL before building this
     * object.
     */
    private final String uploadUrl;
    public UploadConfig(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    @Override
    public String getUid() {
        // Nothing is cached: each getter asks the AtomSdk singleton for its current model at call
        // time.
        return AtomSdk.getInstance().getAtomModel().getUid();
    }

    @Override
    public String getSessionId() {
        return AtomSdk.getInstance().getAtomModel().getSessionId();
    }

    @Override
    public String getUserAgent() {
        return AtomSdk.getInstance().getAtomModel().getUserAgent();
    }

    @Override
    public String getClientVersion() {
        return AtomSdk.getInstance().getAtomModel().getClientVersion();
    }

    @Override
    public String getDeviceId() {
        return AtomSdk.getInstance().getAtomModel().getDeviceId();
    }

    @Override
    public String getUploadUrl() {
        // 日志上传地址
        return uploadUrl;
    }

    @Override
    public String getOsVersion() {
        return AtomSdk.getInstance().getAtomModel().getOsVersion();
    }

    @Override
    public String getChannel() {
        return AtomSdk.getInstance().getAtomModel().getChannel();
    }

    @Override
    public String getCountryCode() {
        return AtomSdk.getInstance().getAtomModel().getCountryCode();
    }

    @Override
    public String getLanguage() {
        return AtomSdk.getInstance().getAtomModel().getLanguage();
    }

    @Override
    public String getNetworkType() {
        return AtomSdk.getInstance().getAtomModel().getNetworkType();
    }


    @Override
    public String getSourceInfo() {
        return TrackerFieldsKt.getSourceInfo(this);
    }

    @Override
    public boolean needPortrait() {
        // A fixed answer, the same on every call; getExtras and getHttpClient below likewise
        // always return null.
        return false;
    }


    @Override
    public HashMap<String, String> getExtras() {
        return null;
    }

    @Override
    public String getEaid() {
        return TrackerFieldsKt.getEaid(this);
    }

    @Override
    public String getDefaultValue() {
        return TrackerFieldsKt.getDefaultValue(this);
    }

    @Override
    public String getEiccId() {
        return TrackerFieldsKt.getEiccId(this);
    }

    @Override
    public String getPlaceholder() {
        return TrackerFieldsKt.getPlaceholder(this);
    }

    @Override
    public OkHttpClient getHttpClient() {
        return null;
    }


    @Override
    public String getMsid() {
        return TrackerFieldsKt.getMsid(this);
    }

    @Override
    public long getMaxCacheSize() {
        return TrackerFieldsKt.getMaxCacheSize(this);
    }


    @Override
    public String getAfid() {
        return TrackerFieldsKt.getAfid(this);
    }

    @Override
    public String getLogid() {
        return TrackerFieldsKt.getLogid(this);
    }

    @Override
    public String getEvid() {
        return TrackerFieldsKt.getEvid(this);
    }

    @Override
    public int getMaxEventCount() {
        // Fixed at 10 rather than taken from the Dart init arguments.
        return 10;
    }
}
