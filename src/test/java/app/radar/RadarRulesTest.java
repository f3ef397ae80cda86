/*
 * Checks three radar rules: how ping output text becomes an IcmpPingResultEntity, how
 * RadarConfigNormalizer keeps TCP ping settings in range, and how SocketAddressUtils parses
 * host:port targets.
 */
package app.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.radar.config2.RadarConfigNormalizer;
import app.radar.model.RadarConfigModel;
import app.tcpping.util.SocketAddressUtils;
import net.bridatro.tcpping.TcpPingConfig;
import net.daldavio.IcmpPingResultEntity;
import net.daldavio.PingOutcome;

@RunWith(RobolectricTestRunner.class)
public class RadarRulesTest {

    @Test
    public void pingOutputIsParsedAndOutputWithoutSummaryFails() {
        IcmpPingResultEntity e = PingOutcome.Factory.fromOutput("64 bytes from 1.2.3.4: icmp_seq=1 ttl=57 time=3.9 ms\n"
                + "--- 1.2.3.4 ping statistics ---\n4 packets transmitted, 3 received, 25% packet loss, time 3004ms\n"
                + "rtt min/avg/max/mdev = 1.2/3.9/5.6/0.7 ms\n").getEntity();
        // 4 transmitted and 3 received; "25% packet loss" becomes the fraction 0.25, and the
        // average time of 3.9 ms comes back as 3.
        assertEquals(4, e.getTransmitted());
        assertEquals(3, e.getReceived());
        assertEquals(0.25f, e.getLossrate(), 1e-6);
        assertEquals(57, e.getTtl_current());
        assertEquals(3, e.getRttavg());
        // Output with no statistics summary gives code 500.
        assertEquals(500, PingOutcome.Factory.fromOutput("ping: unknown host x").getCode());
    }

    @Test
    public void normalizerClampsTcpPingSettings() {
        RadarConfigModel model = new RadarConfigModel();
        model.tcpPingConfigModel = new TcpPingConfig(true, 30, 0, 100000, 1, Collections.singletonList("h:1"));
        // Values 30, 0 and 100000 are out of range and come back as total 20, interval 1 and
        // packet size 20480.
        TcpPingConfig tcp = new RadarConfigNormalizer().normalize(model).tcpPingConfigModel;
        assertEquals(20, tcp.getTotal());
        assertEquals(1, tcp.getInterval());
        assertEquals(20480, tcp.getPacket_size());
        // A model without an HTTP ping config still has none after normalizing.
        assertNull(new RadarConfigNormalizer().normalize(model).httpPingConfigModel);
    }

    @Test
    public void targetsNeedAHostAndAValidPort() {
        // A bracketed IPv6 host keeps its port; a port above 65535, or no port at all, gives null.
        assertEquals(8080, SocketAddressUtils.parse("[::1]:8080").getPort());
        assertNull(SocketAddressUtils.parse("host:70000"));
        assertNull(SocketAddressUtils.parse("host"));
    }
}
