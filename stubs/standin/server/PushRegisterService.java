// Stand-in for the push-register server (part of StandInServer), at the URLs service info gives for
// PUSH_DEVICE_REGISTER_URL (device registration) and PUSH_REGISTER_URL (user registration, and
// unregistration of the bound user when the body has no "meta"). It keeps, per device_id, the push
// tokens by push type and the user bound to it; a body without device_id is refused with dm_error 1.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushRegisterService implements StandInServer.Service {
    /** One registered device: its tokens by push type and its user ("" when none). */
    public static final class Device {
        public final Map<Integer, String> tokens = new ConcurrentHashMap<>();
        public volatile String uid = "";
        public volatile JsonObject lastBody;
    }

    /** Devices by device_id. */
    public static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    /** Every request body received, oldest first, with its path in "path". */
    public static final List<JsonObject> REQUESTS = new CopyOnWriteArrayList<>();

    private final String key;

    private PushRegisterService(String key) {
        this.key = key;
    }

    public static PushRegisterService device() {
        return new PushRegisterService("PUSH_DEVICE_REGISTER_URL");
    }

    public static PushRegisterService user() {
        return new PushRegisterService("PUSH_REGISTER_URL");
    }

    @Override
    public String path() {
        return "/" + key;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.reply(exchange, 405, "{\"dm_error\":405,\"error_msg\":\"POST only\"}");
            return;
        }
        JsonObject body = JsonParser.parseString(new String(StandInServer.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        body.addProperty("path", key);
        REQUESTS.add(body);
        if (!body.has("device_id") || body.get("device_id").getAsString().isEmpty()) {
            StandInServer.reply(exchange, 200, "{\"dm_error\":1,\"error_msg\":\"device_id missing\"}");
            return;
        }
        Device device = DEVICES.computeIfAbsent(body.get("device_id").getAsString(), id -> new Device());
        device.lastBody = body;
        if (body.has("meta")) {
            for (JsonElement meta : body.getAsJsonArray("meta")) {
                JsonObject entry = meta.getAsJsonObject();
                device.tokens.put(entry.get("push_type").getAsInt(), entry.get("token").getAsString());
            }
            if (key.equals("PUSH_REGISTER_URL")) {
                device.uid = body.has("id") ? body.get("id").getAsString() : "";
            }
        } else if (key.equals("PUSH_REGISTER_URL") && body.has("id") && body.get("id").getAsString().equals(device.uid)) {
            device.uid = "";
        }
        StandInServer.reply(exchange, 200, "{\"dm_error\":0,\"error_msg\":\"\"}");
    }
}
