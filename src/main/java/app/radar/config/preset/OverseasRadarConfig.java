/*
 * Built-in overseas probe configuration that init pairs with the domestic preset as the second
 * entry when ApiUrlValidator accepts the URL source. It sets the same fields and numeric arguments
 * as the domestic preset; only the name and probe targets differ. RadarConfigManager normalizes
 * it, and a valid cached or fetched server config replaces both presets.
 */
package app.radar.config.preset;

import java.util.Collections;

import app.ping.http.HttpPingConfig;
import net.daldavio.IcmpPingConfigModel;
import net.bridatro.tcpping.TcpPingConfig;
import net.bridatro.traceroute.TraceRouteConfig;

/**
 * 拨测 国外默认参数
 */
public class OverseasRadarConfig extends RadarConfigBase {
    public OverseasRadarConfig() {
        enable = true;
        dialRadarName = "端上默认国外拨测";
        interval = 10 * 60;
        httpPingConfigModel = createHttpPingConfig();
        tcpPingConfigModel = createTcpPingConfig();
        icmpPingConfigModel = createIcmpPingConfig();
        traceRouteConfigModel = createTraceRouteConfig();
    }

    /**
     * Collections.singletonList gives an immutable one-element list, so the target list cannot be
     * extended after construction.
     */
    private HttpPingConfig createHttpPingConfig() {
        return new HttpPingConfig(
            true,
            3,
            2,
            64,
            Collections.singletonList(("https://tx-sgdial-radar.example/api/lunban/radar/ping"))
        );
    }

    private IcmpPingConfigModel createIcmpPingConfig() {
        return new IcmpPingConfigModel(
            true,
            3,
            2,
            10,
            64,
            Collections.singletonList("203.0.113.20")
        );
    }

    private TcpPingConfig createTcpPingConfig() {
        return new TcpPingConfig(
            true,
            3,
            2,
            64,
            7777,
            Collections.singletonList("203.0.113.20:1301")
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
            Collections.singletonList("203.0.113.20")
        );
    }
}
