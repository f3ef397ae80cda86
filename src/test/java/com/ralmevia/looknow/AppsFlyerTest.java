/*
 * Checks the AppsFlyer bridge on channel nvwa_appsflyer. Test a grants auth, waits until the
 * service info has a CLIENT_LOG_UPLOAD URL, and calls init. It then polls
 * TrackerUploadService.UPLOADS for the nvwa_activate event and checks its fields and query
 * parameters. Test b records calls the app makes toward Dart and feeds conversion data, a deep
 * link and a late failure through AppsFlyerLib. It checks that only what is delivered while the
 * listeners are registered reaches Dart.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.TrackerUploadService;

/** The AppsFlyer SDK is set up once per process (TrackTask), so the activation test goes first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppsFlyerTest {

    @Test
    public void a_initSendsTheActivationEventWithTheAppsFlyerIdWhenThePlayReferrerIsAbsent() throws Exception {
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        Map<String, Object> key = Collections.singletonMap("key", "CLIENT_LOG_UPLOAD");
        // Polls up to 100 times at 100 ms, about 10 s, and stops as soon as getUrl answers
        // something other than the empty string. If it never does, the test goes on and the upload
        // assertions below fail instead.
        for (int i = 0; i < 100 && "".equals(Dart.call(dart, "nvwa_serviceinfo", "getUrl", key).value); i++) {
            Dart.idle(100);
        }
        assertEquals("success null", Dart.call(dart, "nvwa_appsflyer", "init",
                Collections.singletonMap("devKey", "dev-key")).toString());
        // The id the SDK assigned, matched below against the uploaded event and the afid query
        // parameter.
        Object id = ((Map<?, ?>) Dart.call(dart, "nvwa_appsflyer", "getAppsFlyerID", null).value).get("apps_flyer_id");
        TrackerUploadService.Upload upload = null;
        // Each round rescans every upload and keeps the last one whose lines mention
        // nvwa_activate, for up to about 10 s.
        for (int i = 0; i < 100 && upload == null; i++) {
            Dart.idle(100);
            for (TrackerUploadService.Upload u : TrackerUploadService.UPLOADS) {
                if (u.lines.toString().contains("nvwa_activate")) {
                    upload = u;
                }
            }
        }
        assertNotNull(upload);
        String lines = upload.lines.toString();
        // The event must carry this id and the package name, and must have no af_gaid field at
        // all.
        assertTrue(lines, lines.contains("\"af_appsflyer_id\":\"" + id + "\"")
                && lines.contains("\"af_package_name\":\"com.ralmevia.looknow\"") && !lines.contains("af_gaid"));
        // The activation upload goes out with md_priority core and repeats the id as afid.
        assertEquals("core", upload.query.get("md_priority"));
        assertEquals(id, upload.query.get("afid"));
    }

    @Test
    public void b_conversionDataAndDeepLinksReachDartOnlyWhileListening() throws Exception {
        DartExecutor dart = Dart.startApp();
        // A list that is safe to add to from any thread while the test reads it.
        List<String> toDart = new CopyOnWriteArrayList<>();
        // Records the method and arguments of each call toward Dart and sends no reply.
        dart.setDartSide((channel, method, arguments, callback) -> toDart.add(method + " " + arguments));
        Dart.call(dart, "nvwa_appsflyer", "init", Collections.singletonMap("devKey", "dev-key"));
        assertEquals("success null", Dart.call(dart, "nvwa_appsflyer", "setAppsFlyerConversionListener", null).toString());
        assertEquals("success null", Dart.call(dart, "nvwa_appsflyer", "subscribeForDeepLink", null).toString());
        // Both deliveries happen while both listeners are registered, so each should reach Dart
        // once.
        AppsFlyerLib.getInstance().deliverConversionData(Collections.singletonMap("af_status", "Organic"));
        AppsFlyerLib.getInstance().deliverDeepLink(
                new DeepLinkResult(new DeepLink(new JSONObject().put("deep_link_value", "room")), null));
        Dart.idle(200);
        // With the conversion listener removed, the failure delivered next must not reach Dart.
        // That is why exactly two calls are expected.
        assertEquals("success null", Dart.call(dart, "nvwa_appsflyer", "removeAppsFlyerConversionListener", null).toString());
        AppsFlyerLib.getInstance().deliverConversionFailure("late");
        Dart.idle(200);
        assertEquals(toDart.toString(), 2, toDart.size());
        // A found deep link reaches Dart as deepLinkStatus FOUND with deepLinkObj holding the
        // link's JSON.
        assertTrue(toDart.toString(), toDart.contains("appsFlyerConversionListener {\"af_status\":\"Organic\"}")
                && toDart.contains("deepLinkListener {\"deepLinkStatus\":\"FOUND\",\"deepLinkObj\":{\"deep_link_value\":\"room\"}}"));
    }
}
