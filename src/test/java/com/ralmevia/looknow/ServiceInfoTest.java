/*
 * Checks the nvwa_serviceinfo channel. init starts loading the key-to-URL map from the local
 * server under BASE, and getUrl is polled until the map arrives. After stopRefresh, a second init
 * must answer at once from the map ConfigStore already holds.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import p.a.serviceinfo.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class ServiceInfoTest {
    private static final String BASE = "http://127.0.0.1:18080/serviceinfo/qa";

    /**
     * Wraps the key in a one-field JSON map and casts the reply value. An unknown key yields an
     * empty string, not an error, as the NO_SUCH_KEY check shows.
     */
    private static String urlOf(DartExecutor dart, String key) {
        return (String) Dart.call(dart, "nvwa_serviceinfo", "getUrl", Dart.fromJson("{\"key\":\"" + key + "\"}")).value;
    }

    @Test
    public void initFetchesTheMapAndALaterInitServesItAtOnceWithoutRefresh() throws Exception {
        DartExecutor dart = Dart.startApp();
        assertEquals("success \"\"", Dart.call(dart, "nvwa_serviceinfo", "init", Dart.fromJson("{\"baseUrl\":\"" + BASE + "\"}")).toString());
        String url = urlOf(dart, "CONNECT_CONFIG_REFRESH");
        // The first lookup can run before the fetch lands, so this waits up to 200 × 25 ms, about
        // 5 s.
        for (int i = 0; i < 200 && url.isEmpty(); i++) {
            Dart.idle(25);
            url = urlOf(dart, "CONNECT_CONFIG_REFRESH");
        }
        assertEquals("http://127.0.0.1:18080/CONNECT_CONFIG_REFRESH", url);
        assertEquals(BASE, Dart.call(dart, "nvwa_serviceinfo", "getBaseUrl", null).value);
        assertEquals("", urlOf(dart, "NO_SUCH_KEY"));
        // The reverse lookup maps a full URL, query string included, back to its key.
        assertEquals("MESSAGE_SEND", ConfigStore.getInstance().getValue("http://127.0.0.1:18080/MESSAGE_SEND?uid=1"));

        // An early reader after a restart: refresh off, so only the persisted map can answer.
        Dart.call(dart, "nvwa_serviceinfo", "stopRefresh", null);
        Dart.call(dart, "nvwa_serviceinfo", "init", Dart.fromJson("{\"baseUrl\":\"" + BASE + "\"}"));
        assertEquals("http://127.0.0.1:18080/MESSAGE_SEND", urlOf(dart, "MESSAGE_SEND"));
    }
}
