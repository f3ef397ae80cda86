/*
 * Fallback probe configuration that init installs as the only entry when ApiUrlValidator rejects
 * the URL source. Its fields and numeric arguments match the domestic and overseas presets; only
 * the name and targets differ. It stays active until a valid cached or server config replaces it.
 */
package app.radar.config.preset;

import java.util.Collections;

import app.ping.http.HttpPingConfig;
import net.daldavio.IcmpPingConfigModel;
import net.bridatro.tcpping.TcpPingConfig;
import net.bridatro.traceroute.TraceRouteConfig;

/**
 * 拨测 QA默认参数
 */
public class QaRadarConfig extends RadarConfigBase {
    public QaRadarConfig() {
        enable = true;
        dialRadarName = "端上默认QA拨测";
        interval = 10 * 60;
        // Each create method builds a new object, so every QaRadarConfig instance owns its own
        // probe configs.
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
            Collections.singletonList(("https://qaapi.example/api/lunban/radar/ping"))
        );
    }

    private IcmpPingConfigModel createIcmpPingConfig() {
        return new IcmpPingConfigModel(
            true,
            3,
            2,
            10,
            64,
            Collections.singletonList("203.0.113.30")
        );
    }

    private TcpPingConfig createTcpPingConfig() {
        return new TcpPingConfig(
            true,
            3,
            2,
            64,
            7777,
            Collections.singletonList("203.0.113.30:1301")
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
            Collections.singletonList("203.0.113.30")
        );
    }
}
