package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.RadarConfigService;
import standin.server.StandInServer;
import standin.server.TcpPingServer;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    @Test
    public void onceTheNetworkIsOnTheRadarFetchesItsConfigAndTcpPingsAfterHandshakeAndLogin() throws Exception {
        DartExecutor dart = Dart.startApp();
        post(StandInServer.BASE + "/LUBAN_RADAR_CONFIG_GET", "{\"enable\":true,\"dial_radar_name\":\"t\",\"interval\":300,"
                + "\"mode_tcpping\":{\"open\":true,\"total\":1,\"interval\":2,\"packet_size\":64,\"session\":7777,"
                + "\"hosts\":[\"127.0.0.1:" + TcpPingServer.PORT + "\"]}}");
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        for (int i = 0; i < 150 && TcpPingServer.PINGS.isEmpty(); i++) {
            Dart.idle(100);
        }
        assertTrue(RadarConfigService.QUERIES.toString(), !RadarConfigService.QUERIES.isEmpty());
        assertEquals("16390/3/7777/64", TcpPingServer.PINGS.get(0));
    }

    private static void post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }
}
