/*
 * Seeds the radar config on the server, then switches auth on. The radar queries
 * RadarConfigService and TCP-pings TcpPingServer. Reports go through inke_data_analytics to
 * TrackerUploadService, where the test collects task id suffixes until both the tcpping and the
 * tracert probe have reported. post is also used by RadarAuthSwitchTest to seed the config.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tracker.IkTracker;
import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.RadarConfigService;
import standin.server.StandInServer;
import standin.server.TcpPingServer;
import standin.server.TrackerUploadService;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    @Test
    public void onceTheNetworkIsOnTheRadarFetchesItsConfigAndTcpPingsAfterHandshakeAndLogin() throws Exception {
        DartExecutor dart = Dart.startApp();
        // Analytics gets its upload URL before the radar starts, so the probe reports have
        // somewhere to go.
        Dart.call(dart, "inke_data_analytics", "init",
                Collections.singletonMap("uploadUrl", StandInServer.BASE + "/CLIENT_LOG_UPLOAD"));
        post(StandInServer.BASE + "/LUBAN_RADAR_CONFIG_GET", "{\"enable\":true,\"dial_radar_name\":\"t\",\"interval\":300,"
                + "\"mode_tcpping\":{\"open\":true,\"total\":1,\"interval\":2,\"packet_size\":64,\"session\":7777,"
                + "\"hosts\":[\"127.0.0.1:" + TcpPingServer.PORT + "\"]},\"mode_tracert\":{\"open\":true,\"total\":1,"
                + "\"interval\":1,\"packet_cnt_per\":1,\"packet_size\":56,\"hops\":2,\"hosts\":[\"127.0.0.1\"]}}");
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        for (int i = 0; i < 150 && TcpPingServer.PINGS.isEmpty(); i++) {
            Dart.idle(100);
        }
        assertTrue(RadarConfigService.QUERIES.toString(), !RadarConfigService.QUERIES.isEmpty());
        // The first recorded ping ends with the session 7777 and packet size 64 from the config.
        assertEquals("16390/3/7777/64", TcpPingServer.PINGS.get(0));

        // Each probe kind's report names its own mode in its task id.
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i < 150 && ids.size() < 2; i++) {
            Dart.idle(100);
            // Each round flushes the IkTracker pipeline so pending reports are uploaded, then
            // rescans every upload. The TreeSet drops repeated ids.
            IkTracker.getInstance().getPipeline().flush();
            for (TrackerUploadService.Upload upload : TrackerUploadService.UPLOADS) {
                // Captures the part of task_id after the leading digits, so "123_tcpping_1" gives
                // "_tcpping_1".
                Matcher id = Pattern.compile("\"task_id\":\"\\d+(_[^\"]*)\"").matcher(upload.lines.toString());
                while (id.find()) {
                    ids.add(id.group(1));
                }
            }
        }
        // The TreeSet keeps the ids sorted, so the expected text has a fixed order.
        assertEquals("[_tcpping_1, _tracert_1]", ids.toString());
    }

    /**
     * Sends body as a raw POST and requires status 200. The server then holds the config before
     * the app asks for it.
     */
    static void post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }
}
