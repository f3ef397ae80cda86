/*
 * Drives the analytics plugins from the Dart side of a started app. Each test allows network use,
 * waits for the service info, and initialises inke_data_analytics with the upload URL. It then
 * tracks events and polls TrackerUploadService.UPLOADS until they appear. The first test follows
 * one real-time Dart event and an event that is refused for having no eid. The second tracks app
 * starts through inke_aop_data_analytics and waits for the uploaded session events.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.StandInServer;
import standin.server.TrackerUploadService;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginTest {

    @Test
    public void aRealtimeEventFromDartReachesTheUploadServerWithItsFieldsPriorityAndUid() throws Exception {
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        // Waits for the service info before setting the uid, so the network setup is done before
        // the tracker is initialised.
        awaitServiceInfo(dart);
        Map<String, Object> user = new HashMap<>();
        user.put("uid", "777");
        user.put("sid", "s7");
        Dart.call(dart, "inke_atom", "setUidSid", user);
        assertEquals("success true", Dart.call(dart, "inke_data_analytics", "init",
                Collections.singletonMap("uploadUrl", StandInServer.BASE + "/CLIENT_LOG_UPLOAD")).toString());
        // An event with only an etype and no eid is answered with an error result.
        assertEquals("error", Dart.call(dart, "inke_data_analytics", "trackWith",
                Collections.singletonMap("etype", "action")).kind);

        Map<String, Object> event = new HashMap<>();
        event.put("eid", "dart_click");
        event.put("etype", "action");
        event.put("einfo", Collections.singletonMap("button", "ok"));
        event.put("isRealTime", true);
        // Priority 2 is sent as md_priority important; Dart's einfo map appears as fields of the
        // uploaded line.
        event.put("priority", 2);
        assertEquals("success true", Dart.call(dart, "inke_data_analytics", "trackWith", event).toString());
        TrackerUploadService.Upload upload = null;
        // Polls up to 100 times with 100 ms of engine idling between scans of every upload, about
        // ten seconds.
        for (int i = 0; i < 100 && upload == null; i++) {
            Dart.idle(100);
            for (TrackerUploadService.Upload u : TrackerUploadService.UPLOADS) {
                if (u.lines.toString().contains("dart_click")) {
                    upload = u;
                }
            }
        }
        assertTrue(upload.lines.toString(), upload.lines.toString().contains("\"button\":\"ok\""));
        assertEquals("important", upload.query.get("md_priority"));
        assertEquals("777", upload.query.get("uid"));
    }

    @Test
    public void autoTrackSessionEventsFromDartAreStoredAndUploadedByTen() throws Exception {
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        awaitServiceInfo(dart);
        Dart.call(dart, "inke_data_analytics", "init",
                Collections.singletonMap("uploadUrl", StandInServer.BASE + "/CLIENT_LOG_UPLOAD"));
        assertEquals("success true", Dart.call(dart, "inke_aop_data_analytics", "init", null).toString());
        assertEquals("success \"looknow\"", Dart.call(dart, "inke_aop_data_analytics", "getPrefix", null).toString());
        // Ten trackAppStart calls. The upload checked below must hold a non-automatic session
        // start with both first_start values, true and false.
        for (int i = 0; i < 10; i++) {
            assertEquals("success null", Dart.call(dart, "inke_aop_data_analytics", "trackAppStart", null).toString());
        }
        String lines = "";
        for (int i = 0; i < 100 && !lines.contains("auto_session_start"); i++) {
            Dart.idle(100);
            // Searches the uploads' own text and also every line they carry.
            lines = TrackerUploadService.UPLOADS.toString() + TrackerUploadService.UPLOADS.stream()
                    .map(u -> u.lines.toString()).reduce("", String::concat);
        }
        assertTrue(lines, lines.contains("auto_session_start") && lines.contains("\"is_auto\":false")
                && lines.contains("\"first_start\":\"true\"") && lines.contains("\"first_start\":\"false\""));
    }

    /** Once the app may use the network, its service-info map arrives with the tracker's upload URL. */
    private static void awaitServiceInfo(DartExecutor dart) {
        Map<String, Object> key = Collections.singletonMap("key", "CLIENT_LOG_UPLOAD");
        // An empty URL means the service info has not arrived yet. This polls up to 100 times at
        // 100 ms and returns without failing if the URL never arrives.
        for (int i = 0; i < 100 && "".equals(Dart.call(dart, "nvwa_serviceinfo", "getUrl", key).value); i++) {
            Dart.idle(100);
        }
    }
}
