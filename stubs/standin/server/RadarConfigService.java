// Stand-in for the dial radar's config server (part of StandInServer): the config an operator
// posts to /LUBAN_RADAR_CONFIG_GET is what the app's GET receives, wrapped as {"dm_error":0,
// "data":...} with an ETag; a GET whose If-None-Match names the current ETag gets 304. Every GET's
// query is kept in QUERIES.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RadarConfigService implements StandInServer.Service {
    public static final List<String> QUERIES = new CopyOnWriteArrayList<>();
    private static volatile String config;

    @Override
    public String path() {
        return "/LUBAN_RADAR_CONFIG_GET";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            config = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
            StandInServer.reply(exchange, 200, "{\"dm_error\":0}");
            return;
        }
        QUERIES.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
        String current = config;
        if (current == null) {
            StandInServer.reply(exchange, 404, "{\"dm_error\":404,\"error_msg\":\"no radar config\"}");
            return;
        }
        String etag = "\"" + Integer.toHexString(current.hashCode()) + "\"";
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        exchange.getResponseHeaders().set("ETag", etag);
        StandInServer.reply(exchange, 200, "{\"dm_error\":0,\"data\":" + current + "}");
    }
}
