/*
 * Wraps one private SharedPreferences file in small typed holders, each bound to a single key and
 * a default value. The shared file is opened on first use through a memoized supplier, which finds
 * the running Application by calling the framework's ActivityThread.currentApplication through
 * reflection. The static factories return LongStore and StringStore objects over that shared file,
 * or over preferences the caller passes in. Each holder reads with its default and writes
 * asynchronously through apply. A write is skipped when the value already read back is the same.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.reflect.Method;

import p.a.d.a.suppliers.Supplier;
import p.a.d.a.suppliers.Suppliers;

/**
 * 偏好设置工具类
 */
public class PreferenceStore {

    /**
     * Memoized, so the Application lookup and getSharedPreferences run once, on the first get, and
     * every later call returns that same instance.
     */
    public static final Supplier<SharedPreferences> preferencesSupplier = Suppliers.memoize(new Supplier<SharedPreferences>() {
        @Override
        public SharedPreferences get() {
            return getApplication().getSharedPreferences("PreferenceStore", Context.MODE_PRIVATE);
        }
    });

    public static class LongStore {

        final SharedPreferences preferences;
        final String key;
        final long defaultValue;

        public LongStore(SharedPreferences preferences, String key, long defaultValue) {
            this.preferences = preferences;
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public void setValue(long value) {
            // The comparison uses the value read back, which is the default when the key is
            // absent. With default 0 and no stored key, setValue(0) writes nothing, and the key
            // stays absent.
            if (value == getValue()) {
                return;
            }
            preferences.edit()
                    .putLong(key, value)
                    .apply();
        }

        /**
         * The stored long is returned when the key exists; otherwise the default given at
         * construction is returned.
         */
        public long getValue() {
            return preferences.getLong(key, defaultValue);
        }

        @Override
        public String toString() {
            return "LongStore{" +
                    "defaultValue=" + defaultValue +
                    ", pref=" + preferences +
                    ", key='" + key + '\'' +
                    '}';
        }
    }

    @SuppressLint("PrivateApi")
    private static Application getApplication() {
        Application application = null;
        try {
            Class<?> clz = Class.forName("android.app.ActivityThread");
            Method method = clz.getMethod("currentApplication");
            // currentApplication is static, so invoke gets a null receiver and an empty argument
            // array.
            application = (Application) method.invoke(null, new Object[]{});
        } catch (Exception e) {
            // Any reflection failure is only printed, and the method then returns null.
            e.printStackTrace();
        }
        return application;
    }

    public static class StringStore {
        final SharedPreferences preferences;
        final String key;
        final String defaultValue;

        public StringStore(SharedPreferences preferences, String key, String defaultValue) {
            this.preferences = preferences;
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public void setValue(String value) {
            // TextUtils.equals treats two nulls as equal, so setValue(null) is skipped when the
            // current value is also null.
            if (TextUtils.equals(value, getValue())) {
                return;
            }
            preferences.edit()
                    .putString(key, value)
                    .apply();
        }

        public String getValue() {
            return preferences.getString(key, defaultValue);
        }

        @Override
        public String toString() {
            return "StringStore{" +
                    "defaultValue='" + defaultValue + '\'' +
                    ", pref=" + preferences +
                    ", key='" + key + '\'' +
                    '}';
        }
    }


    /**
     * Uses the shared memoized file, so the first call of any factory without a preferences
     * argument opens it.
     */
    public static StringStore newStringStore(String key, String defaultValue) {
        return new StringStore(preferencesSupplier.get(), key, defaultValue);
    }

    /**
     * Binds the store to caller-supplied preferences instead of the shared file.
     */
    public static StringStore newStringStore(SharedPreferences preferences, String key, String defaultValue) {
        return new StringStore(preferences, key, defaultValue);
    }

    public static LongStore newLongStore(String key, long defaultValue) {
        return new LongStore(preferencesSupplier.get(), key, defaultValue);
    }
}
