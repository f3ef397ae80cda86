/*
 * Stores two QoS settings, a cache timeout and an ack interval, as longs under separate keys of
 * the one private preferences file "Qos_Msg_Timeout_Store". The setters ignore zero and negative
 * values and skip the write when the stored value already matches. Until something is stored, the
 * getters fall back to 600 and 5. Both stores are built when the class loads, so AppContext must
 * already hold a context.
 */
package app.connection2;

import android.content.Context;
import android.content.SharedPreferences;

import app.conn.AppContext;

public class QosTimeoutConfig {

    public static void setCacheTimeout(long timeout) {
        if (timeout <= 0) {
            return;
        }
        if (cacheTimeoutStore.getTimeout() != timeout) {
            cacheTimeoutStore.setTimeout(timeout);
        }
    }

    public static void setAckInterval(long minute) {
        if (minute <= 0) {
            return;
        }
        if (ackIntervalStore.getInterval() != minute) {
            ackIntervalStore.setInterval(minute);
        }
    }

    public static long getCacheTimeout() {
        return cacheTimeoutStore.getTimeout();
    }

    public static long getAckInterval() {
        return ackIntervalStore.getInterval();
    }

    /**
     * The default is 10 * 60 = 600; getLong widens this int default to long.
     */
    private static final CacheTimeoutStore cacheTimeoutStore = new CacheTimeoutStore(AppContext.getContext(), 10 * 60);

    private static final AckIntervalStore ackIntervalStore = new AckIntervalStore(AppContext.getContext(), 5);

    private static class CacheTimeoutStore {
        private final SharedPreferences prefs;
        private final int defaultValue;

        public CacheTimeoutStore(Context context, int defaultValue) {
            this.prefs = context.getSharedPreferences("Qos_Msg_Timeout_Store", Context.MODE_PRIVATE);
            this.defaultValue = defaultValue;
        }

        /**
         * apply() persists in the background, but SharedPreferences updates its in-memory values
         * at once, so the next getTimeout or getInterval already sees the new value.
         */
        public void setTimeout(long minute) {
            prefs.edit().putLong("cache_timeout", minute).apply();
        }

        public long getTimeout() {
            return prefs.getLong("cache_timeout", defaultValue);
        }
    }

    private static class AckIntervalStore {
        private final SharedPreferences prefs;
        private final int defaultValue;

        public AckIntervalStore(Context context, int defaultValue) {
            this.prefs = context.getSharedPreferences("Qos_Msg_Timeout_Store", Context.MODE_PRIVATE);
            this.defaultValue = defaultValue;
        }

        public void setInterval(long second) {
            prefs.edit().putLong("qos_ack_interval", second).apply();
        }

        public long getInterval() {
            return prefs.getLong("qos_ack_interval", defaultValue);
        }
    }

}
