/*
 * Every getter is a default, so an implementation overrides only what it has. A default either
 * returns an empty value, reads the shared AtomSdk model, reads the app's settings through
 * AppIdMeta, or delegates to TrackerFieldsKt with this instance. Fallback pairs chain one way
 * only: overriding the tracker's name means the other name is never consulted through it.
 */
package app.tracker;

import java.util.HashMap;

import okhttp3.OkHttpClient;

import app.atom.meta.AppIdMeta;
import app.atom.model.AtomSdk;
import app.atom.model.util.Codec;

/**
 * What the tracker reads from the app. Every member has a default, because each implementation
 * overrides its own subset. Where the tracker reads a member under one name and implementations
 * give it under another (getUid/getUserId, getLogId/getLogid, getMaxStorageSize/getMaxCacheSize,
 * isLogEnabled/isDebug, getMaxEventCount/getPriority, getUploadUrl/getClientLogUploadUrl), the
 * tracker's name falls back to the other one.
 */
public interface AppInfo {

    /**
     * The app name from ah_appid, read from the app's settings; never null.
     */
    default String getMdEid() {
        // Looks up AppIdMeta from IkTracker's context on every call; getMdPath reads the same
        // object.
        return AppIdMeta.getInstance(IkTracker.getInstance().getContext()).appName;
    }

    /**
     * 埋点前缀: the eid prefix from ah_appid (or ik_eid_prefix), read from the app's settings, so
     * it is there before the Dart side's atom init.
     */
    default String getMdPath() {
        return AppIdMeta.getInstance(IkTracker.getInstance().getContext()).eidPrefix;
    }

    default String getAppId() {
        return AtomSdk.getInstance().getAppId();
    }

    default String getUid() {
        // Example: an implementation that overrides only getUserId to return "42" gets "42" from
        // getUid; one that overrides neither gets an empty string.
        return getUserId();
    }

    default String getUserId() {
        return "";
    }

    default String getCc() {
        // getCc falls back to getChannel, whose default is the AtomSdk model's cc.
        return getChannel();
    }

    default String getChannel() {
        return AtomSdk.getInstance().getAtomModel().getCc();
    }

    default String getEvid() {
        return TrackerFieldsKt.getEvid(this);
    }

    default String getSmid() {
        return AtomSdk.getInstance().getAtomModel().getSmid();
    }

    default String getOaid() {
        return AtomSdk.getInstance().getAtomModel().getOaid();
    }

    default String getNdid() {
        return AtomSdk.getInstance().getAtomModel().getNdid();
    }

    default String getMsid() {
        return TrackerFieldsKt.getMsid(this);
    }

    default String getMeid() {
        // The IMEI goes through Codec.encode, so this default never returns the raw value.
        return Codec.encode(AtomSdk.getInstance().getAtomModel().getImei());
    }

    default String getEaid() {
        return TrackerFieldsKt.getEaid(this);
    }

    default String getEiccId() {
        return TrackerFieldsKt.getEiccId(this);
    }

    default String getMtid() {
        return AtomSdk.getInstance().getAtomModel().getMtid();
    }

    default String getFallbackId() {
        return "";
    }

    default String getAfid() {
        return TrackerFieldsKt.getAfid(this);
    }

    default String getSourceInfo() {
        return TrackerFieldsKt.getSourceInfo(this);
    }

    default String getLogId() {
        return getLogid();
    }

    default String getLogid() {
        return TrackerFieldsKt.getLogid(this);
    }

    /**
     * Extra query parameters for the upload; null when there are none.
     */
    default HashMap<String, String> getExtras() {
        // Returns null rather than an empty map, so readers must check for null.
        return null;
    }

    /**
     * The client the network layer should use; null keeps its own.
     */
    default OkHttpClient getHttpClient() {
        return null;
    }

    default String getUploadUrl() {
        // Both names default to an empty string, so an implementation must override one of them to
        // get a real upload URL.
        return getClientLogUploadUrl();
    }

    default String getClientLogUploadUrl() {
        return "";
    }

    default long getMaxStorageSize() {
        return getMaxCacheSize();
    }

    default long getMaxCacheSize() {
        return TrackerFieldsKt.getMaxCacheSize(this);
    }

    default boolean isLogEnabled() {
        return isDebug();
    }

    default boolean isDebug() {
        return false;
    }

    default boolean isEnabled() {
        // isEnabled chains to isLogEnabled and then to isDebug, so it is false by default;
        // overriding only isDebug to return true turns all three on.
        return isLogEnabled();
    }

    /**
     * Stored events of one priority are uploaded once this many have gathered.
     */
    default int getMaxEventCount() {
        // With neither name overridden the count is 10; overriding getPriority to return 50 raises
        // it to 50 here as well.
        return getPriority();
    }

    default int getPriority() {
        return 10;
    }

    default String getSessionId() {
        return "";
    }

    default String getUserAgent() {
        return "";
    }

    default String getClientVersion() {
        return "";
    }

    default String getDeviceId() {
        return "";
    }

    default String getOsVersion() {
        return "";
    }

    default String getCountryCode() {
        return "";
    }

    default String getLanguage() {
        return "";
    }

    default String getNetworkType() {
        return "";
    }

    default boolean needPortrait() {
        return false;
    }

    default String getDefaultValue() {
        return TrackerFieldsKt.getDefaultValue(this);
    }

    default String getPlaceholder() {
        return TrackerFieldsKt.getPlaceholder(this);
    }

    default String getPlatformId() {
        return "";
    }

    default String getTrackerLocale() {
        return "";
    }

    default String getCountry() {
        return "";
    }

    default String getProductId() {
        return "";
    }
}
