// Stand-in for the service-info server (ConfigStore's base URL, meta-data ahenv_<env>): GET
// /serviceinfo/<env> answers the app's key-to-URL map for that environment, every key pointing at
// this stand-in server at /<KEY>.
package standin.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class ServiceInfoService implements StandInServer.Service {
    /** The environments the manifest configures. */
    static final List<String> ENVS = Arrays.asList("production", "qa", "beta");

    /** Every service key the app reads from ConfigStore. */
    static final List<String> KEYS = Arrays.asList(
            "CONNECT_CONFIG_REFRESH",
            "CLIENT_LOG_UPLOAD",
            "PUSH_REGISTER_URL",
            "PUSH_DEVICE_REGISTER_URL",
            "MULTI_UPLOAD_TOKEN",
            "LUBAN_RADAR_CONFIG_GET",
            "FINANCECENTER_PAYMENT_ORDER_ACK",
            "FINANCECENTER_PAYMENT_ORDER_CREATE",
            "FINANCECENTER_COIN_COIN_TRANSFER",
            "FINANCECENTER_COIN_RECORD_LIST",
            "FINANCECENTER_COIN_ORDER_CREATE",
            "FINANCECENTRE_COIN_BALANCE_GET",
            "MESSAGE_CONTACT_LIST",
            "MESSAGE_CONTACT_DEL",
            "MESSAGE_FIRST_SCREEN_LIST",
            "MESSAGE_NEW_LIST",
            "MESSAGE_HISTORY_LIST",
            "MESSAGE_SEND",
            "MESSAGE_READ_REPORT");

    @Override
    public String path() {
        return "/serviceinfo/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String env = exchange.getRequestURI().getPath().substring(path().length());
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInServer.reply(exchange, 405, "{\"dm_error\":405,\"error_msg\":\"GET only\"}");
            return;
        }
        if (!ENVS.contains(env)) {
            StandInServer.reply(exchange, 404, "{\"dm_error\":404,\"error_msg\":\"unknown env " + env + "\"}");
            return;
        }
        JsonObject data = new JsonObject();
        for (String key : KEYS) {
            data.addProperty(key, StandInServer.BASE + "/" + key);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("dm_error", 0);
        answer.addProperty("error_msg", "");
        answer.add("data", data);
        StandInServer.reply(exchange, 200, answer.toString());
    }
}
