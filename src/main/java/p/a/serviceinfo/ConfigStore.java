/*
 * Keeps a key-to-URL map that readers query without locking, while a background check loop
 * refreshes it. initConfig loads the stored map for a base URL, bumps the generation and restarts
 * the loop. check runs every 5 s and calls fetch only when the strategy is on, no request is in
 * flight and nextFetchAt has passed. The answer goes through parse into finished, which drops it
 * if initConfig ran in between; otherwise finished swaps the map, persists it and schedules the
 * next fetch.
 */
package p.a.serviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.log.Logger;
import app.sdk.concurrent.thread.handler.HandlerThreads;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import p.a.serviceinfo.refresh.RefreshStrategy;

/**
 * The app-wide map from service key to URL, served by the service-info server at a base URL.
 *
 * <p>A GET of the base URL answers {@code {"dm_error":0,"error_msg":"","data":{"KEY":"URL",...}}}.
 * The map of each base URL is kept in preferences, so readers find the last known URLs at once,
 * before the first fetch of a run has answered. The store fetches the map while its strategy is
 * on: at once, then every ten minutes (30 s after a failure). The last initConfig sets the base
 * URL and the strategy.
 */
public class ConfigStore {
    private static final String TAG = "ConfigStore";
    /**
     * In this preferences file each base URL is a key, and its value is that URL's map written as
     * one JSON object.
     */
    private static final String PREFS_NAME = "nvwa_serviceinfo";
    private static final long REFRESH_INTERVAL_MS = 10 * DateUtils.MINUTE_IN_MILLIS;
    private static final long RETRY_INTERVAL_MS = 30 * DateUtils.SECOND_IN_MILLIS;
    /**
     * How often the strategy is looked at, so one switched on is served within this time.
     */
    private static final long CHECK_INTERVAL_MS = 5 * DateUtils.SECOND_IN_MILLIS;

    private static final ConfigStore INSTANCE = new ConfigStore();

    /**
     * One client serves every fetch: connect timeout 15 s, read and write timeouts 20 s.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();
    /**
     * A single Runnable instance, so removeCallbacks in initConfig can find and cancel the pending
     * check.
     */
    private final Runnable checkTask = this::check;
    /**
     * Created by the first initConfig, so no check runs before that call.
     */
    private Handler handler;

    /**
     * Replaced whole and never changed in place, so readers without the lock see either the old or
     * the new unmodifiable map.
     */
    private volatile Map<String, String> urls = Collections.emptyMap();
    private volatile String baseUrl = "";
    private Context context;
    private RefreshStrategy strategy;
    /**
     * Counts initConfig calls, so an answer for an earlier base URL is dropped.
     */
    private int generation;
    /**
     * True from fetch until finished for the same generation, so at most one request per
     * generation is in flight.
     */
    private boolean fetching;
    /**
     * Uptime in ms before which check will not fetch; 0 means fetch at the next check.
     */
    private long nextFetchAt;

    private ConfigStore() {
    }

    public static ConfigStore getInstance() {
        return INSTANCE;
    }

    /**
     * Points the store at a base URL: its persisted map is served at once, and the strategy
     * decides from now on whether the map is fetched.
     */
    public synchronized void initConfig(Context context, String baseUrl, RefreshStrategy strategy) {
        Context appContext = context.getApplicationContext();
        // Keeps the application context, so the singleton does not hold on to the caller's
        // context. It falls back to the given context when getApplicationContext returns null.
        this.context = appContext == null ? context : appContext;
        this.baseUrl = baseUrl == null ? "" : baseUrl;
        this.strategy = strategy;
        // Bumping the generation makes finished drop any answer still in flight. Resetting
        // fetching and nextFetchAt lets the next check fetch for the new base URL at once.
        this.generation++;
        this.fetching = false;
        this.nextFetchAt = 0L;
        // The stored map is read here, on the calling thread, so getUrl answers from it before any
        // fetch completes.
        this.urls = loadPersisted(this.context, this.baseUrl);
        if (handler == null) {
            handler = new Handler(HandlerThreads.background.get().getLooper());
        }
        // Removing before posting keeps exactly one self-reposting check chain; without it, each
        // initConfig would start another loop.
        handler.removeCallbacks(checkTask);
        handler.post(checkTask);
        Logger.info(TAG, String.format("initConfig baseUrl=%s, %d persisted urls", this.baseUrl, urls.size()));
    }

    /**
     * The URL of a service key; "" when the key is unknown.
     */
    public String getUrl(String key) {
        // A null key gives "" without touching the map.
        String url = key == null ? null : urls.get(key);
        return url == null ? "" : url;
    }

    /**
     * The reverse lookup: the key whose URL is the given one (its query ignored); "" when none.
     */
    public String getValue(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int query = url.indexOf('?');
        String bare = query >= 0 ? url.substring(0, query) : url;
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            // A stored URL that has a query only matches the same full URL. When several keys
            // share a URL, HashMap order decides which key is returned.
            if (url.equals(entry.getValue()) || bare.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return "";
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    private void check() {
        synchronized (this) {
            // fetch runs while this lock is held, so its changes to fetching cannot interleave
            // with finished or initConfig.
            if (strategy != null && strategy.isEnabled() && !fetching && !TextUtils.isEmpty(baseUrl)
                    && SystemClock.uptimeMillis() >= nextFetchAt) {
                fetch();
            }
        }
        // It reposts every time, even when the strategy is off, so a switch-on or a new initConfig
        // is noticed within 5 s; the loop never ends.
        handler.postDelayed(checkTask, CHECK_INTERVAL_MS);
    }

    private void fetch() {
        // The generation at send time travels with the request, so finished can tell whether
        // initConfig ran since.
        final int fetchGeneration = generation;
        Request request;
        try {
            // OkHttp throws IllegalArgumentException for a URL it cannot parse. That case goes
            // through finished like a failed request, so check retries after 30 s.
            request = new Request.Builder().url(baseUrl).get().build();
        } catch (IllegalArgumentException e) {
            fetching = true;
            finished(fetchGeneration, null, "bad base url " + baseUrl);
            return;
        }
        fetching = true;
        // enqueue runs the callbacks on OkHttp's threads outside this lock, and finished takes the
        // lock itself.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finished(fetchGeneration, null, String.valueOf(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body on every path, including the early returns.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        finished(fetchGeneration, null, "http " + response.code());
                        return;
                    }
                    String text;
                    try {
                        text = body.string();
                    } catch (IOException e) {
                        finished(fetchGeneration, null, String.valueOf(e));
                        return;
                    }
                    Map<String, String> fetched = parse(text);
                    // A success must parse to a map; otherwise the raw text goes into the warning.
                    finished(fetchGeneration, fetched, fetched == null ? "bad answer " + text : null);
                }
            }
        });
    }

    /**
     * The map of an answer, or null when the answer is not a success.
     */
    private static Map<String, String> parse(String text) {
        try {
            JsonObject answer = JsonParser.parseString(text).getAsJsonObject();
            JsonElement error = answer.get("dm_error");
            JsonElement data = answer.get("data");
            // For example, {"dm_error":3,...} or a data value that is an array both give null. A
            // non-numeric dm_error throws from getAsInt and is caught below.
            if (error == null || error.getAsInt() != 0 || data == null || !data.isJsonObject()) {
                return null;
            }
            return toMap(data.getAsJsonObject());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> toMap(JsonObject object) {
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            // Nested objects, arrays and JSON null are skipped. Numbers and booleans are kept as
            // strings, so 8080 becomes "8080".
            if (value.isJsonPrimitive()) {
                map.put(entry.getKey(), value.getAsString());
            }
        }
        return map;
    }

    private synchronized void finished(int fetchGeneration, Map<String, String> fetched, String error) {
        // A stale answer changes nothing, because initConfig has already reset fetching and
        // nextFetchAt for the new base URL.
        if (fetchGeneration != generation) {
            return;
        }
        fetching = false;
        if (fetched == null) {
            // A failure at uptime 100000 sets nextFetchAt to 130000, and a success sets it to
            // 700000. Checks run every 5 s, so the fetch starts within 5 s after that time. Uptime
            // does not advance while the device sleeps.
            nextFetchAt = SystemClock.uptimeMillis() + RETRY_INTERVAL_MS;
            Logger.warn(TAG, "service info fetch failed: " + error);
            return;
        }
        nextFetchAt = SystemClock.uptimeMillis() + REFRESH_INTERVAL_MS;
        // fetched is not touched after this, so the unmodifiable view stays fixed.
        urls = Collections.unmodifiableMap(fetched);
        // The generation matched, so baseUrl is still the URL that was fetched, and the map is
        // stored under it, replacing the older entry.
        persist(context, baseUrl, fetched);
        Logger.info(TAG, String.format("service info updated: %d urls from %s", fetched.size(), baseUrl));
    }

    private static Map<String, String> loadPersisted(Context context, String baseUrl) {
        // A base URL never stored gives an empty map.
        String json = prefs(context).getString(baseUrl, null);
        if (json == null) {
            return Collections.emptyMap();
        }
        try {
            return Collections.unmodifiableMap(toMap(JsonParser.parseString(json).getAsJsonObject()));
        } catch (RuntimeException e) {
            return Collections.emptyMap();
        }
    }

    private static void persist(Context context, String baseUrl, Map<String, String> map) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            object.addProperty(entry.getKey(), entry.getValue());
        }
        // apply writes the preferences asynchronously; the new map is already live in urls.
        prefs(context).edit().putString(baseUrl, object.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
