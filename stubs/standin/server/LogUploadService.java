// Stand-in for the log-collection server (part of StandInServer): status query, upload token, the
// PUT target that stores the archive, the stored archives, and the result report. It asks each app
// for its logs until that app has reported an upload result.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class LogUploadService implements StandInServer.Service {
    /** Archives received, by file name. */
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** Apps whose upload result has been reported, with the reported URL. */
    public static final Map<String, String> RESULTS = new ConcurrentHashMap<>();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger SERIAL = new AtomicInteger();

    @Override
    public String path() {
        return "/log/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = StandInServer.body(exchange);
        if (path.equals("/log/status") && method.equals("POST")) {
            String app = json(body).get("app_name").getAsString();
            StandInServer.reply(exchange, 200,
                    "{\"dm_error\":0,\"data\":{\"status\":" + (RESULTS.containsKey(app) ? 0 : 1) + "}}");
        } else if (path.equals("/log/token") && method.equals("POST")) {
            JsonArray resources = json(body).getAsJsonArray("resource");
            JsonArray response = new JsonArray();
            for (JsonElement resource : resources) {
                String task = resource.getAsJsonObject().get("task").getAsString();
                String name = SERIAL.incrementAndGet() + "_" + task.replaceAll("[^A-Za-z0-9]", "_") + ".zip";
                TOKENS.add(name);
                JsonObject token = new JsonObject();
                token.addProperty("method", "PUT");
                token.addProperty("url", StandInServer.BASE + "/log/put/" + name);
                token.addProperty("effect_url", StandInServer.BASE + "/log/files/" + name);
                JsonObject headers = new JsonObject();
                JsonArray type = new JsonArray();
                type.add("application/zip");
                headers.add("Content-Type", type);
                token.add("headers", headers);
                response.add(token);
            }
            StandInServer.reply(exchange, 200, "{\"dm_error\":0,\"response\":" + response + "}");
        } else if (path.startsWith("/log/put/") && method.equals("PUT")) {
            String name = path.substring("/log/put/".length());
            if (!TOKENS.remove(name)) {
                StandInServer.reply(exchange, 403, "");
                return;
            }
            FILES.put(name, body);
            StandInServer.reply(exchange, 200, "");
        } else if (path.startsWith("/log/files/") && method.equals("GET")) {
            StandInServer.serve(exchange, FILES.get(path.substring("/log/files/".length())));
        } else if (path.equals("/log/result") && method.equals("POST")) {
            JsonObject report = json(body);
            RESULTS.put(report.get("app_name").getAsString(),
                    report.getAsJsonObject("result").get("url").getAsString());
            StandInServer.reply(exchange, 200, "{\"dm_error\":0}");
        } else {
            StandInServer.reply(exchange, 404, "{\"dm_error\":404,\"error_msg\":\"no such call\"}");
        }
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
