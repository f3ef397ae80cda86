/*
 * Built-in probe configuration that init uses, next to the overseas preset, when ApiUrlValidator
 * accepts the URL source. The constructor fills the inherited RadarConfigModel fields, enabling
 * the config and attaching one fixed config for each probe kind: HTTP, TCP, ICMP and traceroute.
 * RadarConfigManager normalizes it before use, and a valid cached or fetched server config later
 * replaces it.
 */
package app.radar.config.preset;

import java.util.Collections;

import app.ping.http.HttpPingConfig;
import net.daldavio.IcmpPingConfigModel;
import net.bridatro.tcpping.TcpPingConfig;
import net.bridatro.traceroute.TraceRouteConfig;

/**
 * 拨测 国内默认参数
 */
public class DomesticRadarConfig extends RadarConfigBase {
    public DomesticRadarConfig() {
        enable = true;
        dialRadarName = "端上默认国内拨测";
        // 10 * 60 gives 600; all three presets use this same value.
        interval = 10 * 60;
        httpPingConfigModel = createHttpPingConfig();
        tcpPingConfigModel = createTcpPingConfig();
        icmpPingConfigModel = createIcmpPingConfig();
        traceRouteConfigModel = createTraceRouteConfig();
    }

    private HttpPingConfig createHttpPingConfig() {
            return new HttpPingConfig(
                true,
                3,
                2,
                64,
                Collections.singletonList(("https://tx-dial-radar.example/api/lunban/radar/ping"))
            );
    }

    private IcmpPingConfigModel createIcmpPingConfig() {
        return new IcmpPingConfigModel(
                true,
                3,
                2,
                10,
                64,
                Collections.singletonList("203.0.113.10")
        );
    }

    /**
     * Entries in the TCP target list join host and port with a colon, while the ICMP and
     * traceroute lists take bare hosts.
     */
    private TcpPingConfig createTcpPingConfig() {
        return new TcpPingConfig(
            true,
            3,
            2,
            64,
            7777,
            Collections.singletonList("203.0.113.10:1301")
        );
    }

    private TraceRouteConfig createTraceRouteConfig() {
        return new TraceRouteConfig(
            true,
            1,
            2,
            3,
            64,
            30,
            Collections.singletonList("203.0.113.10")
        );
    }
}
