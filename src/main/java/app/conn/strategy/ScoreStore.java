/*
 * Process-wide singleton that persists an integer score per method name in a private
 * SharedPreferences file, which is fetched lazily from AppContext on first use. Keys are "score_"
 * plus the method, and SendStrategy reads these scores to pick a channel.
 */
package app.conn.strategy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.conn.AppContext;

public class ScoreStore {

    private static final ScoreStore instance = new ScoreStore();

    private SharedPreferences preferences = null;

    private ScoreStore() {
    }

    public static ScoreStore getInstance() {
        return instance;
    }

    @NonNull
    private SharedPreferences getPreferences() {
        if (null != preferences) {
            return preferences;
        }
        Context context = AppContext.getContext();
        preferences = context.getSharedPreferences("conn_send_strategy_store", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * @return -1 if not found
     */
    public int getScore(@NonNull String method) {
        // The -1 default lets callers tell a missing score apart from any stored non-negative
        // score.
        return getPreferences().getInt(scoreKey(method), -1);
    }

    @NonNull
    private String scoreKey(@NonNull String method) {
        return "score_" + method;
    }

    @SuppressLint("ApplySharedPref")
    public void putScore(@NonNull String method, int score) {
        // commit writes synchronously, so the score is on disk when this returns; the lint warning
        // that suggests apply is suppressed for that reason.
        getPreferences().edit()
                .putInt(scoreKey(method), score)
                .commit();
    }

    @SuppressLint("ApplySharedPref")
    public void clear() {
        getPreferences().edit().clear().commit();
    }

}
