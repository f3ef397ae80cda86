// Stand-in for the time-config server: GET /CONNECT_CONFIG_REFRESH?<common params> answers the
// connection config (TimeConfig JSON). The long link points at the loopback long-link server, HTTP-DNS
// stays off, and each answer carries a new link session.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public final class TimeConfigService implements StandInServer.Service {
    /** The loopback long-link (TCP) server the app is sent to. */
    public static final int LINK_PORT = 18081;
    /** Seconds between the app's refreshes. */
    static final int REFRESH_SECONDS = 300;

    private final AtomicInteger sessions = new AtomicInteger();

    @Override
    public String path() {
        return "/CONNECT_CONFIG_REFRESH";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInServer.reply(exchange, 405, "{\"dm_error\":405,\"error_msg\":\"GET only\"}");
            return;
        }
        JsonObject config = new JsonObject();
        config.addProperty("dm_error", 0);
        config.addProperty("error_msg", "");
        config.addProperty("link_session", sessions.incrementAndGet());
        config.addProperty("httpdns_switch", false);
        config.addProperty("httpdns_refresh_timeout", REFRESH_SECONDS);
        JsonArray singleIps = new JsonArray();
        singleIps.add("127.0.0.1:" + LINK_PORT);
        config.add("single_ips", singleIps);
        JsonArray linkIpv6s = new JsonArray();
        JsonObject ipv6 = new JsonObject();
        ipv6.addProperty("ipv6", "::1");
        ipv6.addProperty("port", String.valueOf(LINK_PORT));
        linkIpv6s.add(ipv6);
        config.add("link_ipv6s", linkIpv6s);
        config.addProperty("heartbeat_interval", 30);
        config.addProperty("handshake_timeout", 10);
        config.addProperty("uaconnect_timeout", 10);
        config.addProperty("ua_login_timeout", 10);
        config.addProperty("subscribe_timeout", 10);
        JsonObject strategy = new JsonObject();
        strategy.add("mode", new JsonArray());
        config.add("service_access_strategy", strategy);
        config.addProperty("maidian_merge_interval", 10);
        StandInServer.reply(exchange, 200, config.toString());
    }
}
