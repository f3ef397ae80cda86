/*
 * Reads the stored ah_appid value, Base64-decodes it, and splits the result into an event-id
 * prefix and a CV prefix. An ik_eid_prefix config entry can replace the event-id prefix. loadMeta
 * does the parsing and passes the result to validate, which throws IllegalArgumentException when
 * the raw value is empty, the CV prefix is empty, or either prefix has a non-ASCII character.
 * getInstance caches the first successful result in a volatile field and gives each caller a copy.
 * Later calls do not read their Context.
 */
package app.atom.meta;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.atom.model.util.ConfigReader;
import app.atom.model.util.Prefs;
import app.log.Logger;

public class AppIdMeta {

    public final String appName;    // 应用名, 存在于ah_appid里
    public final String eidPrefix;  // 埋点前缀, 存在于ah_appid里
    public final String cvPrefix;   // CV前缀, 存在于ah_appid里
    public final String appId;      // 基础配置信息, 即ah_appid原值

    AppIdMeta(String eidPrefix,String cvPrefix,  String appId) {
        this.eidPrefix = eidPrefix != null ? eidPrefix : "";
        this.cvPrefix = cvPrefix != null? cvPrefix : "";
        this.appId = appId != null? appId : "";
        this.appName = this.eidPrefix;
    }

    private static AppIdMeta loadMeta(Context context) {
        String eidPrefix = "";
        String cvPrefix = "";
        String ik_appid = Prefs.read(context, "ah_appid");
        ik_appid = ik_appid == null ? "" : ik_appid.trim(); //trim
        // URL_SAFE expects '-' and '_' in place of '+' and '/'. Malformed input makes
        // Base64.decode throw IllegalArgumentException before validate runs. The bytes become text
        // in the platform default charset.
        String appid = new String(Base64.decode(ik_appid, Base64.URL_SAFE));
        if (!TextUtils.isEmpty(appid)) {
            // Only the first two pieces are used. For decoded text "abc:xyz:more", eidPrefix is
            // "abc" and cvPrefix is "xyz". For "abc:", split drops the trailing empty piece and
            // returns length 1, so both prefixes stay empty and validate rejects the empty
            // cvPrefix.
            String[] split = appid.split(":");
            if (split.length >= 2) {
                eidPrefix = split[0].trim();//trim
                cvPrefix = split[1].trim();//trim
            }
        }

        //如果指定了自定义eid前缀,则覆盖从ik_appid中解析出的eid前缀
        String customEidPrefix = ConfigReader.read(context,"ik_eid_prefix");
        // Only null skips the override, so a configured empty string still replaces the parsed
        // prefix. Through the constructor it also becomes appName.
        if (customEidPrefix != null) {
            eidPrefix = customEidPrefix;
            Logger.info("AtomManager",String.format("正在使用自定义埋点前缀覆盖从appid中解析出的埋点前缀, eidPrefix=%s",
                    customEidPrefix));
        }

        AppIdMeta appIdMeta = new AppIdMeta(eidPrefix,cvPrefix,ik_appid);
        validate(appIdMeta);
        return appIdMeta;
    }

    private static volatile AppIdMeta instance;
    public static AppIdMeta getInstance(Context context) {
        // The second null check inside the lock stops two threads from both loading. If loadMeta
        // throws, instance stays null and the next call tries again.
        if (instance == null) {
            synchronized (AppIdMeta.class) {
                if (instance == null) {
                    instance = loadMeta(context);
                }
            }
        }
        return new AppIdMeta(instance.eidPrefix, instance.cvPrefix, instance.appId);
    }

    @Override
    public String toString() {
        return "AppIdMeta{" +
                "appName='" + appName + '\'' +
                ", eidPrefix='" + eidPrefix + '\'' +
                ", cvPrefix='" + cvPrefix + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }
    /**
     * Checks run in a fixed order and the first failure throws. An empty eidPrefix or appName
     * passes; an empty CV prefix does not.
     */
    private static void validate(AppIdMeta appIdMeta) {
        //检查raw appId
        if (TextUtils.isEmpty(appIdMeta.appId)) {
            throw new IllegalArgumentException("ik_appid内容不能设置为空: 请参照FAQ文档排查 https://docs.example/sdk/FAQ.md");
        }

        //检查appid解析出的cv前缀
        if (TextUtils.isEmpty(appIdMeta.cvPrefix)) {
            throw new IllegalArgumentException(String.format("ik_appid内容错误: cv前缀反解内容为空(当前ik_appid为: %s), " +
                    "请参照FAQ文档排查 https://docs.example/sdk/FAQ.md", appIdMeta.appId));
        }
        for (int i = appIdMeta.cvPrefix.length() - 1; i >= 0; i--) {
            if (isNonAscii(appIdMeta.cvPrefix.charAt(i))) {
                throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的cv前缀含有非Ascii字符(当前ik_appid为: %s), " +
                        "请参照FAQ文档排查 https://docs.example/sdk/FAQ.md", appIdMeta.appId));
            }
        }

        //检查appid解析出的appName
        if (!TextUtils.isEmpty(appIdMeta.appName)) {
            for (int i = appIdMeta.appName.length() - 1; i >= 0; i--) {
                if (isNonAscii(appIdMeta.appName.charAt(i))) {
                    throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的eidPrefix含有非Ascii字符(当前ik_appid为: %s), " +
                            "请参照FAQ文档排查 https://docs.example/sdk/FAQ.md", appIdMeta.appId));
                }
            }
        }

        //检查appid解析出的eidPrefix
        if (!TextUtils.isEmpty(appIdMeta.eidPrefix)) {
            for (int i = appIdMeta.eidPrefix.length() - 1; i >= 0; i--) {
                if (isNonAscii(appIdMeta.eidPrefix.charAt(i))) {
                    throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的eidPrefix含有非Ascii字符(当前ik_appid为: %s), " +
                            "请参照FAQ文档排查 https://docs.example/sdk/FAQ.md", appIdMeta.appId));
                }
            }
        }
    }

    /**
     * Clears the low seven bits, so any bit left means a code above 127. 'A' (0x41) gives 0, so
     * false; 'é' (0xE9) gives 0x80, so true.
     */
    private static boolean isNonAscii(int i) {
        return (i & ~0x7f) != 0;
    }

}
