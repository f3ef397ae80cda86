/*
 * Static accessors that take an AppInfo but never read it. Most of them return values from the
 * AtomSdk device info; eicc and eaid are passed through Codec.encode first, which is why
 * TrackerAtomManager stores them without encoding them again. The rest return fixed values.
 */
package app.tracker;

import app.atom.model.AtomSdk;
import app.atom.model.util.Codec;
import app.log.Logger;

public final class TrackerFieldsKt {
    /**
     * Any Throwable from the device info is caught and logged, and an empty string is returned
     * instead.
     */
    public static String getAfid(AppInfo $this$afid) {
        try {
            return AtomSdk.getInstance().getDeviceInfo().getAfid();
        }catch (Throwable e){
            // 旧版本atom库可能无法提供afid
            Logger.warn("IKTracker", "can't get afid, please upgrade your atom lib version to at least 1.2.12 by looking up changelog doc.");
        }
        return "";
    }

    public static String getEvid(AppInfo $this$evid) {
        return AtomSdk.getInstance().getDeviceInfo().getEvid();
    }

    public static String getMsid(AppInfo $this$msid) {
        return AtomSdk.getInstance().getDeviceInfo().getMsid();
    }

    /**
     * Returns the encoded value, not the raw one.
     */
    public static String getEiccId(AppInfo $this$eiccId) {
        return Codec.encode(AtomSdk.getInstance().getDeviceInfo().getEiccId());
    }

    public static String getEaid(AppInfo $this$eaid) {
        return Codec.encode(AtomSdk.getInstance().getDeviceInfo().getEaid());
    }

    public static String getLogid(AppInfo $this$logid) {
        return AtomSdk.getInstance().getDeviceInfo().getLogId();
    }

    public static String getSourceInfo(AppInfo $this$sourceInfo) {
        return AtomSdk.getInstance().getDeviceInfo().getSourceInfo();
    }

    public static String getPlaceholder(AppInfo $this$aaid) {
        return "";
    }

    /**
     * Returns the same constant for any AppInfo.
     */
    public static long getMaxCacheSize(AppInfo $this$maxCacheSize) {
        return 4194304L;
    }

    public static String getDefaultValue(AppInfo $this$defaultValue) {
        return "";
    }

}
