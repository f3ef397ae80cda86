/*
 * Persists one int session id under the key "session" in the private "Connection_Session"
 * preferences file, with 0 standing for no session.
 */
package app.connection2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.conn.AppContext;

public class SessionConfig {

    public static final SessionStore sessionStore = new SessionStore(AppContext.getContext(), "session", 0);

    public static void setSessionId(int sessionId) {
        // Zero is refused because it equals the default that getValue returns when nothing is
        // stored. Code that uses the public sessionStore directly bypasses this check.
        if(sessionId == 0){
            return;
        }
        if (sessionStore.getValue() != sessionId) {
            sessionStore.setValue(sessionId);
        }
    }

    public static int getSessionId() {
        return sessionStore.getValue();
    }

    public static void clearSessionId() {
        sessionStore.clear();
    }

    public static class SessionStore {
        private final SharedPreferences prefs;
        private final String key;
        private final int defaultValue;

        public SessionStore(Context context, String key, int defaultValue) {
            this.prefs = context.getSharedPreferences("Connection_Session", Context.MODE_PRIVATE);
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public void setValue(int value) {
            prefs.edit().putInt(key, value).apply();
        }

        public int getValue() {
            return prefs.getInt(key, defaultValue);
        }

        @SuppressLint("ApplySharedPref")
        public void clear() {
            // Clears every key in the file, not only this store's key, and commits synchronously.
            prefs.edit().clear().commit();
        }

    }
}
