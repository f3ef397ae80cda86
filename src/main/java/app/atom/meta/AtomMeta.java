/*
 * Combines the cached AppIdMeta prefixes, CoreMeta's cc and lc, and the stored ah_version and
 * ah_token values into one immutable record. load trims and normalizes the two stored values and
 * rejects empty ones with IllegalArgumentException. It then builds cv from the CV prefix and the
 * version. getInstance caches the first load and returns a copy to each caller.
 */
package app.atom.meta;

import android.content.Context;
import android.text.TextUtils;

import app.atom.model.util.Prefs;
import app.log.Logger;

public class AtomMeta {

    public final String appId;       // 基础配置信息
    public final String appName;
    public final String appToken;
    public final String cv;         // CV信息
    public final String cc;
    public final String lc;

    /**
     * A null cc or lc falls back to a fixed default; every other null becomes an empty string.
     */
    AtomMeta(String appId, String cv, String cc, String lc, String token, String appName) {
        this.appId = appId != null ? appId : "";
        this.cv = cv != null ? cv : "";
        this.cc = cc != null ? cc : "GF10000";
        this.lc = lc != null ? lc : "3000000000000000";
        this.appToken = token != null ? token : "";
        this.appName = appName != null ? appName : "";
    }

    public static AtomMeta load(Context context) {
        // AppIdMeta is loaded before the version and token are checked, so a bad ah_appid throws
        // first.
        AppIdMeta appIdMeta = AppIdMeta.getInstance(context);
        CoreMeta coreMeta = CoreMeta.load(context);
        String ik_version = Prefs.read(context, "ah_version");
        String ik_token = Prefs.read(context, "ah_token");
        ik_token = normalizeToken(ik_token);
        ik_version = ik_version == null ? "" : ik_version.trim(); //trim


        checkCv(ik_version);
        checkToken(ik_token);

        // With cvPrefix "XY" and version "1.2.3", cv is "XY1.2.3_Android". appName receives the
        // event-id prefix.
        return new AtomMeta(appIdMeta.appId, appIdMeta.cvPrefix + ik_version + "_Android",
                coreMeta.cc, coreMeta.lc, ik_token, appIdMeta.eidPrefix);
    }

    private static volatile AtomMeta instance;
    public static AtomMeta getInstance(Context context) {
        if (instance == null) {
            // Uses the AppIdMeta class monitor, the same one AppIdMeta.getInstance locks. If load
            // throws, instance stays null so the next call retries.
            synchronized (AppIdMeta.class) {
                if (instance == null) {
                    instance = load(context);
                }
            }
        }
        return new AtomMeta(instance.appId, instance.cv, instance.cc, instance.lc,
                instance.appToken, instance.appName);
    }

    /**
     * Strips a leading "token:" (exact case) and then trims, so "token: ab12 " gives "ab12". Null
     * or empty gives "", which checkToken rejects.
     */
    private static String normalizeToken(String token) {
        String tokenValue = "";
        if (TextUtils.isEmpty(token)) {
            return tokenValue;
        }
        String tokenPrefix = "token:";
        if (token.startsWith(tokenPrefix)) {
            tokenValue = token.substring(tokenPrefix.length());
            Logger.info("AtomMeta", "ik_token parse: prefix removed");
            tokenValue = tokenValue.trim();
        } else {
            tokenValue = token.trim();//trim
        }
        return tokenValue;
    }

    @Override
    public String toString() {
        return "AtomMeta{" +
                "appToken='" + appToken + '\'' +
                ", appId='" + appId + '\'' +
                ", appName='" + appName + '\'' +
                ", cv='" + cv + '\'' +
                ", cc='" + cc + '\'' +
                ", lc='" + lc + '\'' +
                '}';
    }



    private static void checkCv(String ik_version) {
        if (TextUtils.isEmpty(ik_version)) {
            throw new IllegalArgumentException("CV版号不能设置为空: 请参照FAQ文档排查 https://docs.example/sdk/FAQ.md ");
        }
    }

    private static void checkToken(String ik_token) {
        if (TextUtils.isEmpty(ik_token)) {
            throw new IllegalArgumentException("appToken不能设置为空: 请参照FAQ文档排查 https://docs.example/sdk/FAQ.md ");
        }
    }
}
