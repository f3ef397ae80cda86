/*
 * Runs the time-config fetch end to end. The start-up singletons are initialised first, then the
 * Dart-side serviceinfo init loads the URL map, and the CONNECT_CONFIG_REFRESH URL read from
 * ConfigStore is handed to TimeConfigManager. Enabling the manager triggers a fetch whose outcome
 * reaches the registered FetchListener. The outcome is passed through a queue that the test polls
 * between Dart.idle pauses.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.atom.model.AtomSdk;
import app.network.NetworkManager;
import app.sdk.foreground.ForegroundTracker;
import app.timeconfig.TimeConfigManager;
import app.timeconfig.fetch.FetchListener;
import app.timeconfig.model.TimeConfig;
import io.flutter.embedding.engine.dart.DartExecutor;
import p.a.serviceinfo.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class TimeConfigTest {

    @Test
    public void theRefreshFetchesFromTheServiceInfoUrlAndHandsTheConfigToListeners() throws Exception {
        // What the app's start-up does first: the tracker counts activities from the start, and the
        // atom settings and the HTTP client are set up.
        ForegroundTracker.getInstance().init(RuntimeEnvironment.getApplication());
        AtomSdk.getAppEnv().init(RuntimeEnvironment.getApplication());
        NetworkManager.getInstance().init(RuntimeEnvironment.getApplication());
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "nvwa_serviceinfo", "init", Dart.fromJson("{\"baseUrl\":\"http://127.0.0.1:18080/serviceinfo/production\"}"));
        String url = ConfigStore.getInstance().getUrl("CONNECT_CONFIG_REFRESH");
        // This gives the map up to 200 × 25 ms, about 5 s, to load before its URL is used.
        for (int i = 0; i < 200 && url.isEmpty(); i++) {
            Dart.idle(25);
            url = ConfigStore.getInstance().getUrl("CONNECT_CONFIG_REFRESH");
        }

        // Collects whichever callback fires. A success adds the TimeConfig itself; a failure adds
        // a "code message" string, so the assertion below can print it.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        TimeConfigManager manager = TimeConfigManager.getInstance();
        // The listener is registered before init and setEnabled, so a result from the first fetch
        // cannot be missed.
        manager.addListener(new FetchListener() {
            @Override
            public void onSuccess(TimeConfig config) {
                results.add(config);
            }

            @Override
            public void onFailure(int code, String message, Throwable e) {
                results.add(code + " " + message);
            }
        });
        manager.init(RuntimeEnvironment.getApplication(), url);
        manager.setEnabled("TimeConfigTest", true);
        // This allows the fetch up to 400 × 25 ms, about 10 s.
        for (int i = 0; i < 400 && results.isEmpty(); i++) {
            Dart.idle(25);
        }

        Object result = results.peek();
        assertNotNull("no fetch result", result);
        // The assertion message is the result itself, so a failure string shows its code and
        // message.
        assertTrue(String.valueOf(result), result instanceof TimeConfig);
        TimeConfig config = (TimeConfig) result;
        assertEquals(0, config.dm_error);
        // The local server's config lists exactly one host:port entry.
        assertEquals(Collections.singletonList("127.0.0.1:18081"), config.single_ips);
        // The manager must keep the very object it handed to listeners, not a copy.
        assertSame(config, manager.getConfig());
    }
}
