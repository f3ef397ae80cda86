// Stand-in for any plain HTTP endpoint the app's own HTTP stack is pointed at (part of
// StandInServer): /echo/* answers what it received (method, path, query, headers, body as text),
// with a new X-Trace-Id on each answer, the header the app reads as the trace id.
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class EchoService implements StandInServer.Service {
    private final AtomicInteger traces = new AtomicInteger();

    @Override
    public String path() {
        return "/echo";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject echo = new JsonObject();
        echo.addProperty("method", exchange.getRequestMethod());
        echo.addProperty("path", exchange.getRequestURI().getRawPath());
        echo.addProperty("query", exchange.getRequestURI().getRawQuery());
        JsonObject headers = new JsonObject();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.addProperty(header.getKey().toLowerCase(Locale.ROOT), String.join(",", header.getValue()));
        }
        echo.add("headers", headers);
        echo.addProperty("body", new String(StandInServer.body(exchange), StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("X-Trace-Id", "trace-" + traces.incrementAndGet());
        StandInServer.reply(exchange, 200, echo.toString());
    }
}
