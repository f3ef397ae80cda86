/*
 * Keeps the app's common request parameters in one process-wide model and tells registered
 * listeners when they change. init gathers manifest, device and network values once and writes
 * them through an editor. Every write, including init's, is a queued Runnable that commit runs
 * under the model's lock, after it has snapshotted the fields listeners care about. Once the lock
 * is released, commit compares that snapshot with the model and calls the matching listener
 * methods. The inner views read the model live. Country and language fall back to the stored
 * context's locale while they are unset.
 */
package app.atom.model;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.atom.meta.AtomMeta;
import app.atom.model.util.Codec;
import app.log.Logger;
import app.util.NetworkTypeUtil;

/**
 * The app environment: one AtomModel holding the common request parameters, changed through an
 * AtomEditor and read through the views below. getAppEnv() and env() are the same singleton.
 */
public class AtomSdk {
    /**
     * Eagerly created; getInstance, getAppEnv and env all return this same object.
     */
    private static final AtomSdk INSTANCE = new AtomSdk();

    /**
     * The one shared state. Editor changes and reset write it while holding its monitor; the views
     * and getters read it without taking the lock.
     */
    private final AtomModel model = new AtomModel();
    /**
     * Copy-on-write, so a listener can add or remove listeners while commit is iterating. The loop
     * keeps walking the list as it was when iteration began.
     */
    private final List<AppEnvListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The four views are created once, so repeated getter calls return the same object. Each one
     * reads the model afresh on every call.
     */
    private final Config config = new Config();
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final Settings settings = new Settings();
    private final EnvConfig envConfig = new EnvConfig();

    /**
     * Volatile because updateContext may run on any thread, while locale() and appKey() read it
     * without a lock.
     */
    private volatile Context context;
    /**
     * Read and written only inside init's synchronized block.
     */
    private boolean initialized;

    private AtomSdk() {
    }

    public static AtomSdk getInstance() {
        return INSTANCE;
    }

    public static AtomSdk getAppEnv() {
        return INSTANCE;
    }

    public static AtomSdk env() {
        return INSTANCE;
    }

    /**
     * Fills the model from the app's configuration (ah_appid, ah_version, ah_token; AtomMeta throws
     * when they are missing or malformed) and from the device, with the device id (smid), so the
     * listeners hear of it. Later calls do nothing, so values set through the editor afterwards stay.
     */
    public void init(Application application) {
        // Holding this monitor makes the initialized check and the whole setup atomic, so two
        // concurrent init calls cannot both fill the model.
        synchronized (this) {
            // A null application returns without setting initialized, so a later call with a real
            // application still runs the setup.
            if (initialized || application == null) {
                return;
            }
            // The context is stored first, so locale lookups work from here on.
            updateContext(application);
            // Every value is gathered before the change is queued, so the lambda only copies
            // fields while commit holds the model lock.
            final AtomMeta meta = AtomMeta.getInstance(application);
            final String conn = NetworkTypeUtil.getNetworkType(application);
            final String userAgent = userAgent(application);
            final String smid = smid(application);
            AtomEditor editor = edit();
            // This runs inside commit, against a snapshot taken just before. Listeners that are
            // already registered therefore hear onSmidChanged, onSuccess, onAppIdChanged,
            // onChannelChanged and onDeviceNameChanged for each field that differs from the
            // model's previous value.
            editor.changes.add(() -> {
                model.ikAppId = meta.appId;
                model.appName = meta.appName;
                model.cv = meta.cv;
                model.cc = meta.cc;
                model.lc = meta.lc;
                model.token = meta.appToken;
                // For example, API level 33 gives "android_33".
                model.osVersion = "android_" + Build.VERSION.SDK_INT;
                model.devName = Build.MODEL;
                model.conn = conn;
                model.userAgent = userAgent;
                model.smid = smid;
            });
            editor.commit();
            // Set only after commit returns. If AtomMeta or a listener throws, initialized stays
            // false and a later init repeats the whole setup.
            initialized = true;
        }
        // Logged outside the lock; toString reads the model as it is at that moment.
        Logger.info("AtomSdk", "init: " + model.toString());
    }

    /**
     * The device id: made on the device once per install and kept in the atom preferences.
     */
    private static String smid(Context context) {
        // A private preferences file named atom_sdk holds the id under the key smid.
        SharedPreferences prefs = context.getSharedPreferences("atom_sdk", Context.MODE_PRIVATE);
        String smid = prefs.getString("smid", null);
        // A missing or empty stored value is replaced by a new random id. A 36-character UUID
        // string minus its four hyphens gives 32 hex characters. apply writes it in the
        // background, and the value is returned at once.
        if (TextUtils.isEmpty(smid)) {
            smid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("smid", smid).apply();
        }
        return smid;
    }

    private static String userAgent(Context context) {
        // Any Throwable from the WebView lookup falls back to the JVM http.agent property and then
        // to the empty string, so a user-agent failure does not abort init.
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            String agent = System.getProperty("http.agent");
            return agent != null ? agent : "";
        }
    }

    /**
     * The context the locale is read from.
     */
    public void updateContext(Context context) {
        // A null argument is ignored and the previous context is kept.
        if (context != null) {
            // The application context is preferred, so the singleton does not hold an Activity.
            // The given context is kept only when getApplicationContext returns null.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * Forgets the stored country and language, so they are read from the context's locale again.
     */
    public void reset() {
        // Takes the same lock as commit, so it cannot interleave with a running change. It
        // bypasses commit, so no listener is told.
        synchronized (model) {
            model.country = "";
            model.language = "";
        }
    }

    /**
     * Each call returns a fresh editor whose queued changes are private to it until it commits.
     */
    public AtomEditor edit() {
        return new AtomEditor();
    }

    public AtomEditor getEditor() {
        return edit();
    }

    public void addListener(AppEnvListener listener) {
        // Null is ignored and a listener already present by equals is not added again, so each
        // listener hears a change at most once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AppEnvListener listener) {
        listeners.remove(listener);
    }

    public AtomModel getAtomModel() {
        return model;
    }

    public String getAppId() {
        return model.ikAppId;
    }

    public Map<String, String> getAtomMap() {
        return model.toMap();
    }

    public String getAtomString() {
        return model.toString();
    }

    /**
     * The common parameters that go with every request URL (the aliased form).
     */
    public Map<String, String> getBaseUrl() {
        return model.toAliasedMap();
    }

    public Settings getSettings() {
        return settings;
    }

    public Settings getCommonConfig() {
        return settings;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DeviceInfo getEnv() {
        return deviceInfo;
    }

    public Config getConfig() {
        return config;
    }

    public EnvConfig config() {
        return envConfig;
    }

    /**
     * Falls back to the JVM default locale when no context has been stored yet, or when its
     * configuration has no locale.
     */
    private Locale locale() {
        Context current = context;
        if (current == null) {
            return Locale.getDefault();
        }
        Configuration configuration = current.getResources().getConfiguration();
        return configuration.locale != null ? configuration.locale : Locale.getDefault();
    }

    private String country() {
        // A null or empty stored country falls back to the locale. For example, with nothing
        // stored and locale en_US, this returns "US". Setting "" through the editor therefore
        // clears an override.
        String country = model.country;
        return !TextUtils.isEmpty(country) ? country : locale().getCountry();
    }

    private String language() {
        String language = model.language;
        return !TextUtils.isEmpty(language) ? language : locale().getLanguage();
    }

    /**
     * Every editor setter except setUidSid and setExtra runs its value through this, so those
     * fields receive "" instead of null.
     */
    private static String text(String value) {
        return value != null ? value : "";
    }

    /**
     * Runs an editor's changes together, then tells the listeners what changed.
     */
    private void commit(List<Runnable> changes) {
        final String uid;
        final String smid;
        final String cc;
        final String appId;
        final String devName;
        final Map<String, String> params;
        // The snapshot and the changes happen under one lock, so the before-values belong to
        // exactly this batch of changes.
        synchronized (model) {
            uid = model.ids[0];
            smid = model.smid;
            cc = model.cc;
            appId = model.ikAppId;
            devName = model.devName;
            params = model.toMap();
            // Changes run in the order they were queued, so the last one wins. For example,
            // setCc("a").setCc("b") leaves "b", and listeners see a single onChannelChanged("b").
            for (Runnable change : changes) {
                change.run();
            }
        }
        // Listeners run after the lock is released, so this thread does not hold the model lock
        // while calling into them. With no listeners, nothing is compared.
        for (AppEnvListener listener : listeners) {
            if (!TextUtils.equals(uid, model.ids[0])) {
                listener.onUserIdChanged(model.ids[0]);
            }
            // A changed smid fires two callbacks, onSmidChanged and then onSuccess, both with the
            // new value.
            if (!TextUtils.equals(smid, model.smid)) {
                listener.onSmidChanged(model.smid);
                listener.onSuccess(model.smid);
            }
            if (!TextUtils.equals(cc, model.cc)) {
                listener.onChannelChanged(model.cc);
            }
            if (!TextUtils.equals(appId, model.ikAppId)) {
                listener.onAppIdChanged(model.ikAppId);
            }
            if (!TextUtils.equals(devName, model.devName)) {
                listener.onDeviceNameChanged(model.devName);
            }
            // Compares the whole map taken before with a fresh one. A change to any field the map
            // carries, including fields with no callback of their own, triggers onEnvChanged with
            // the current session id.
            if (!params.equals(model.toMap())) {
                listener.onEnvChanged(model.ids[1]);
            }
        }
    }

    /**
     * Collects changes; apply() and commit() write them to the model at once.
     */
    public class AtomEditor {
        /**
         * Setters only append lambdas that capture their arguments; nothing touches the model
         * until commit.
         */
        private final List<Runnable> changes = new ArrayList<>();

        private AtomEditor() {
        }

        public AtomEditor setLc(String lc) {
            changes.add(() -> model.lc = text(lc));
            return this;
        }

        public AtomEditor setCc(String cc) {
            changes.add(() -> model.cc = text(cc));
            return this;
        }

        public AtomEditor setCv(String cv) {
            changes.add(() -> model.cv = text(cv));
            return this;
        }

        /**
         * Replaces uid and sid together.
         */
        public AtomEditor setUidSid(String uid, String sid) {
            // A new array replaces the pair instead of writing elements in place. Neither value
            // goes through text(), so null is stored as is, and Config.getUid and getSessionId
            // turn null into "".
            changes.add(() -> model.ids = new String[]{uid, sid});
            return this;
        }

        public AtomEditor setDevi(String devi) {
            changes.add(() -> model.devi = text(devi));
            return this;
        }

        public AtomEditor setVv(String vv) {
            changes.add(() -> model.vv = text(vv));
            return this;
        }

        public AtomEditor setLogId(String logId) {
            changes.add(() -> model.logid = text(logId));
            return this;
        }

        public AtomEditor setCpu(String cpu) {
            changes.add(() -> model.cpu = text(cpu));
            return this;
        }

        public AtomEditor setRam(String ram) {
            changes.add(() -> model.ram = text(ram));
            return this;
        }

        public AtomEditor setNdid(String ndid) {
            changes.add(() -> model.ndid = text(ndid));
            return this;
        }

        public AtomEditor setSourceInfo(String sourceInfo) {
            changes.add(() -> model.sourceInfo = text(sourceInfo));
            return this;
        }

        public AtomEditor setProto(String proto) {
            changes.add(() -> model.proto = text(proto));
            return this;
        }

        public AtomEditor setLocaleLanguage(String language) {
            changes.add(() -> model.lcaLang = text(language));
            return this;
        }

        public AtomEditor setLocaleCountry(String country) {
            changes.add(() -> model.lcaCoun = text(country));
            return this;
        }

        public AtomEditor setLatitude(String latitude) {
            changes.add(() -> model.latitude = text(latitude));
            return this;
        }

        public AtomEditor setLongitude(String longitude) {
            changes.add(() -> model.longitude = text(longitude));
            return this;
        }

        public AtomEditor setExtra(String name, String value) {
            // No null conversion here. Because this is Map.put, a later call with the same name
            // replaces the earlier value.
            changes.add(() -> model.extras.put(name, value));
            return this;
        }

        public AtomEditor setAfid(String afid) {
            changes.add(() -> model.afid = text(afid));
            return this;
        }

        public AtomEditor putToken(String token) {
            changes.add(() -> model.token = text(token));
            return this;
        }

        public AtomEditor setCountry(String country) {
            // An empty or null country stored here brings back the locale fallback. Unlike reset,
            // it goes through commit, so listeners are told.
            changes.add(() -> model.country = text(country));
            return this;
        }

        public AtomEditor setLanguage(String language) {
            changes.add(() -> model.language = text(language));
            return this;
        }

        /**
         * Same as commit: it runs synchronously on the calling thread.
         */
        public void apply() {
            commit();
        }

        public void commit() {
            // The queue is copied and cleared before the changes run, so the editor can be reused.
            // If one change throws, the rest of that batch is dropped and not retried.
            List<Runnable> pending = new ArrayList<>(changes);
            changes.clear();
            AtomSdk.this.commit(pending);
        }
    }

    /**
     * Told of changes made through an editor. Users implement only the methods they need.
     */
    public interface AppEnvListener {
        default void onSmidChanged(String smid) {
        }

        default void onUserIdChanged(String userId) {
        }

        default void onConcealChanged(String conceal) {
        }

        default void onDeviceNameChanged(String deviceName) {
        }

        default void onChannelChanged(String channel) {
        }

        default void onAppIdChanged(String appId) {
        }

        /**
         * The common parameters changed; the argument is the session id.
         */
        default void onEnvChanged(String sid) {
        }

        default void onEnvAttached(String sid) {
        }

        default void onEnvDetached(String sid) {
        }

        /**
         * The smid is known.
         */
        default void onSuccess(String smid) {
        }

        default void onError(String message) {
        }

        default void onChange(String value) {
        }
    }

    /**
     * The common parameters, in the aliased form that request URLs carry.
     */
    public class Settings {
        /**
         * Both methods return the same aliased map.
         */
        public Map<String, String> getParams() {
            return model.toAliasedMap();
        }

        public Map<String, String> getQueryParams() {
            return model.toAliasedMap();
        }
    }

    public class DeviceInfo {
        public String getAppId() {
            return model.ikAppId;
        }

        public String getAfid() {
            return model.afid;
        }

        /** devi, encoded, as its alias parameter evid carries it. */
        public String getEvid() {
            return model.getEncodedDevi();
        }

        /** imsi, encoded, as its alias parameter msid carries it. */
        public String getMsid() {
            // A null imsi encodes to "".
            return Codec.encode(model.imsi);
        }

        public String getEiccId() {
            return model.icc;
        }

        public String getEaid() {
            return model.aid;
        }

        public String getLogId() {
            return model.logid;
        }

        public String getSourceInfo() {
            return model.sourceInfo;
        }

        public String getChannel() {
            return model.cc;
        }

        public String getDeviceName() {
            return model.devName;
        }
    }

    /**
     * Read-only view of the environment; getUserInfo() is the same view.
     */
    public class Config {
        public String getUid() {
            // A null uid reads as "".
            return text(model.ids[0]);
        }

        public String getSessionId() {
            return text(model.ids[1]);
        }

        public Config getUserInfo() {
            return this;
        }

        public String getSmid() {
            return model.smid;
        }

        public String getRegion() {
            return country();
        }

        public String getCountry() {
            return country();
        }

        public String getCountryCode() {
            return country();
        }

        public String getLanguage() {
            return language();
        }

        public String getLocaleTag() {
            // For example, language "en" and country "US" give "en-US"; an empty country gives
            // just "en".
            String language = language();
            String country = country();
            return TextUtils.isEmpty(country) ? language : language + "-" + country;
        }

        public String getLanguageCode() {
            // Reads the separately set lcaLang, with no locale fallback, unlike getLanguage.
            return model.lcaLang;
        }

        public String getLocaleCountryCode() {
            return model.lcaCoun;
        }

        public String getProductId() {
            return model.appName;
        }

        public String getPlatformId() {
            return "android";
        }

        public String getOsVersion() {
            return model.osVersion;
        }

        public String getChannel() {
            return model.cc;
        }

        public String getDeviceId() {
            return model.devi;
        }

        /**
         * The app id, which also names upload tasks ("<host>/<millis>").
         */
        public String getHost() {
            return model.ikAppId;
        }

        public Map<String, String> getHeaders() {
            return model.toAliasedMap();
        }

        public Map<String, String> getExtraParams() {
            return model.toAliasedMap();
        }
    }

    /**
     * What request signing and the encryption check use: the app id, the package name as app
     * key, and the app token as secret.
     */
    public class EnvConfig {
        public String appId() {
            return model.ikAppId;
        }

        public String appKey() {
            // Returns "" until updateContext or init has stored a context.
            Context current = context;
            return current != null ? current.getPackageName() : "";
        }

        public String appSecret() {
            return model.token;
        }
    }
}
