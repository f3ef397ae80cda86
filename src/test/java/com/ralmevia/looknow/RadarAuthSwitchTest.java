/*
 * Checks that the radar's TCP ping dials follow the auth switch. The radar config, seeded on the
 * server, names one host at TcpPingServer.PORT with total 60 and interval 1, so pings keep
 * arriving while dials run. The switch is flipped off and on before the config URL has come; then
 * turned off, which stops the pings apart from one already under way; then turned on again, which
 * resumes them.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.StandInServer;
import standin.server.TcpPingServer;

@RunWith(RobolectricTestRunner.class)
public class RadarAuthSwitchTest {

    @Test
    public void dialsStopWhileTheAuthSwitchIsOffAndRunAgainWhenItIsOn() throws Exception {
        DartExecutor dart = Dart.startApp();
        RadarTest.post(StandInServer.BASE + "/LUBAN_RADAR_CONFIG_GET", "{\"enable\":true,\"dial_radar_name\":\"t\",\"interval\":300,"
                + "\"mode_tcpping\":{\"open\":true,\"total\":60,\"interval\":1,\"packet_size\":64,\"session\":7777,"
                + "\"hosts\":[\"127.0.0.1:" + TcpPingServer.PORT + "\"]}}");
        // Off and on again before the config URL has come: the dials still start.
        Dart.call(dart, "luban_launcher", "setAuthStatus", false);
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        // Waits up to 150 rounds of Dart.idle(100) for the first ping.
        for (int i = 0; i < 150 && TcpPingServer.PINGS.isEmpty(); i++) {
            Dart.idle(100);
        }
        assertFalse(TcpPingServer.PINGS.isEmpty());
        Dart.call(dart, "luban_launcher", "setAuthStatus", false);
        // The count is taken at switch-off. After idle(3000), at most one more ping may appear.
        int pings = TcpPingServer.PINGS.size();
        Dart.idle(3000);
        // At most the ping already under way when the switch went off.
        assertTrue(TcpPingServer.PINGS.toString(), TcpPingServer.PINGS.size() <= pings + 1);

        // Re-reads the count as the baseline, so that growth within 50 rounds shows the dials
        // resumed.
        pings = TcpPingServer.PINGS.size();
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        for (int i = 0; i < 50 && TcpPingServer.PINGS.size() == pings; i++) {
            Dart.idle(100);
        }
        assertTrue(TcpPingServer.PINGS.toString(), TcpPingServer.PINGS.size() > pings);
    }
}
