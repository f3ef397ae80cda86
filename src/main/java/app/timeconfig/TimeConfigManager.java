/*
 * Keeps the single fetcher in a volatile field and routes every fetch result through one callback.
 * A success is stored only when its dm_error is 0, and then every success and failure goes to all
 * listeners. init and setEnabled both reach applyEnabled under the instance lock, so the
 * start-or-stop decision always sees a consistent tag set. fetch reads the fetcher without the
 * lock and fails at once when it is not there yet.
 */
package app.timeconfig;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.Logger;
import app.timeconfig.fetch.FetchCallback;
import app.timeconfig.fetch.FetchListener;
import app.timeconfig.fetch.NetworkAwareTimeConfigFetcher;
import app.timeconfig.holder.TimeConfigHolder;
import app.timeconfig.model.TimeConfig;

/**
 * The app's one time-config refresh: a NetworkAwareTimeConfigFetcher on the time-config URL,
 * whose results are kept in a TimeConfigHolder and handed to every FetchListener.
 *
 * <p>Users switch the periodic refresh on and off under their own tag; it runs while any tag is
 * on. Tags and listeners may be set before init. An init without a URL is ignored, so a later
 * init or refresh with the URL (once the service info has it) still takes effect.
 */
public class TimeConfigManager {
    private static final String TAG = "TimeConfigManager";
    private static final TimeConfigManager INSTANCE = new TimeConfigManager();

    private final TimeConfigHolder holder = new TimeConfigHolder();
    private final CopyOnWriteArrayList<FetchListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A plain HashSet, touched only inside the synchronized init and setEnabled.
     */
    private final Set<String> enabledTags = new HashSet<>();
    /**
     * Set once and never cleared; a non-null value already has its callback attached.
     */
    private volatile NetworkAwareTimeConfigFetcher fetcher;

    private TimeConfigManager() {
    }

    public static TimeConfigManager getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return fetcher != null;
    }

    public synchronized void init(Context context, String url) {
        if (fetcher != null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Logger.warn(TAG, "init without a time-config url, waiting for one");
            return;
        }
        // The application context outlives any activity passed in; when it is null, the given
        // context is used instead.
        Context appContext = context.getApplicationContext();
        NetworkAwareTimeConfigFetcher created = new NetworkAwareTimeConfigFetcher(appContext == null ? context : appContext, url);
        created.setCallback(new FetchCallback() {
            @Override
            public void onSuccess(TimeConfig config) {
                // A success with a non-zero dm_error still reaches the listeners, but it does not
                // replace the held config.
                if (config.dm_error == 0) {
                    holder.setTimeConfig(config);
                }
                for (FetchListener listener : listeners) {
                    listener.onSuccess(config);
                }
            }

            @Override
            public void onFailure(int code, String message, Throwable e) {
                for (FetchListener listener : listeners) {
                    listener.onFailure(code, message, e);
                }
            }
        });
        // Published only after the callback is set, so no fetch can complete without reaching the
        // holder and the listeners.
        fetcher = created;
        Logger.info(TAG, "init url=" + url);
        // Starts the periodic refresh right away if any tag was enabled before the URL arrived.
        applyEnabled();
    }

    /**
     * A listener added after a config was fetched gets that config at once, as the earlier ones
     * did when it came.
     */
    public void addListener(FetchListener listener) {
        // addIfAbsent returns false for a listener already present, so a duplicate add gets no
        // second replay.
        if (listener != null && listeners.addIfAbsent(listener)) {
            TimeConfig held = holder.getTimeConfig();
            if (held != null) {
                listener.onSuccess(held);
            }
        }
    }

    public void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setEnabled(String tag, boolean enabled) {
        if (enabled) {
            enabledTags.add(tag);
        } else {
            enabledTags.remove(tag);
        }
        applyEnabled();
    }

    private void applyEnabled() {
        NetworkAwareTimeConfigFetcher current = fetcher;
        if (current == null) {
            return;
        }
        // Example: tags A and B are on, then A is switched off. The set still holds B, so the
        // fetcher keeps running; switching B off as well stops it.
        boolean on = !enabledTags.isEmpty();
        if (on && !current.isStarted()) {
            current.start();
        } else if (!on && current.isStarted()) {
            current.stop();
        }
    }

    /**
     * One fetch (or the recent result, see TimeConfigFetcher.fetch); a result fetched here also
     * reaches the listeners. Before init it fails with -9001, as a skipped fetch does.
     */
    public void fetch(FetchCallback callback) {
        NetworkAwareTimeConfigFetcher current = fetcher;
        if (current == null) {
            // The callback is used directly, so it must not be null.
            callback.onFailure(-9001, "time config is not initialized", null);
            return;
        }
        current.fetch(callback);
    }

    /**
     * The last config the server answered with dm_error 0, or null.
     */
    public TimeConfig getConfig() {
        return holder.getTimeConfig();
    }

    public boolean isConfigLoaded() {
        return holder.getTimeConfig() != null;
    }

    /**
     * Initializes with the URL when not done yet, then fetches; the listeners get the result.
     */
    public void refresh(Context context, String url) {
        // init returns at once when already initialized, so a later URL passed here is ignored and
        // the first one stays.
        init(context, url);
        // Nothing to do here: the manager's own callback passes results to the listeners.
        fetch(new FetchCallback() {
            @Override
            public void onSuccess(TimeConfig config) {
            }

            @Override
            public void onFailure(int code, String message, Throwable e) {
            }
        });
    }
}
