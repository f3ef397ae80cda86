/*
 * Checks the inke_env channel: the supported envs and the default, production. switchEnv to qa
 * must call the Dart side first with the intended change, then with the finished one. The new env
 * must be stored in the ahenv_config preferences, and getCurrentEnvConfig must return qa's web
 * host and features.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class EnvTest {

    @Test
    public void switchEnvTellsDartBeforeAndAfterAndPersistsTheNewEnv() throws Exception {
        DartExecutor dart = Dart.startApp();
        List<String> calls = new CopyOnWriteArrayList<>();
        // Records each call toward Dart with its arguments copied into a HashMap, printed in map
        // form. The arguments must be a Map or the cast throws.
        dart.setDartSide((channel, method, arguments, callback) -> calls.add(channel + " " + method + " " + new HashMap<>((Map<?, ?>) arguments)));

        // Compared as sets, so the order of the supported list does not matter.
        assertEquals(new HashSet<>(Arrays.asList("production", "qa", "beta")),
                new HashSet<>((List<?>) Dart.call(dart, "inke_env", "supportEnvList", null).value));
        assertEquals("production", Dart.call(dart, "inke_env", "getCurrentEnv", null).value);
        assertEquals(true, Dart.call(dart, "inke_env", "switchEnv", Dart.fromJson("{\"env\":\"qa\"}")).value);

        // Exactly two calls toward Dart, the intending one before the finished one, and no others.
        assertEquals(Arrays.asList(
                "inke_env invokeOnIntendingCallbacks {currentEnv=production, upcomingEnv=qa}",
                "inke_env invokeOnFinishedCallbacks {currentEnv=qa}"), calls);
        assertEquals("qa", Dart.call(dart, "inke_env", "getCurrentEnv", null).value);
        assertEquals("qa", RuntimeEnvironment.getApplication()
                .getSharedPreferences("ahenv_config", Context.MODE_PRIVATE).getString("current_env", null));
        Map<?, ?> config = (Map<?, ?>) Dart.call(dart, "inke_env", "getCurrentEnvConfig", null).value;
        assertEquals("http://127.0.0.1:18080/web/qa", config.get("web_host"));
        // fromJson gives Integer 1 for retry and Double 1.0 for ratio. This equality therefore
        // also checks that the config's numbers arrive as those types.
        assertEquals(Dart.fromJson("{\"retry\":1,\"ratio\":1.0,\"debug\":true,\"tabs\":[\"live\"]}"), config.get("features"));
    }
}
