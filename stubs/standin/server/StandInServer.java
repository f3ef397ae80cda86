// Stand-in for the app's servers, which can't be had here: one small HTTP server on loopback
// (127.0.0.1:18080, where the manifest's settings point) that does the real work of each service the
// app calls. Each service is a handler class of this package, listed in SERVICES below.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** One service: the path prefix it answers and its handler. */
    public interface Service extends HttpHandler {
        String path();
    }

    private static HttpServer server;

    private StandInServer() {
    }

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        for (Service service : services()) {
            created.createContext(service.path(), exchange -> {
                try {
                    service.handle(exchange);
                } catch (RuntimeException e) {
                    reply(exchange, 500, "{\"dm_error\":500,\"error_msg\":\"" + e + "\"}");
                } finally {
                    exchange.close();
                }
            });
        }
        created.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
        LinkServer.start();
        TcpPingServer.start();
    }

    private static Service[] services() {
        return new Service[] {
                new ServiceInfoService(),
                new TimeConfigService(),
                new LogUploadService(),
                new TrackerUploadService(),
                new EchoService(),
                new RadarConfigService(),
                new UploadService(),
                new UploadService.MultiToken(),
                PushRegisterService.device(),
                PushRegisterService.user(),
                new FinanceService("/FINANCECENTER_"),
                new FinanceService("/FINANCECENTRE_"),
                new ImService(),
                new LinkServer.Operator(),
        };
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers with the bytes as the given content type; an empty body is sent as none. */
    public static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Serves a kept file, or 404 when there is none. */
    public static void serve(HttpExchange exchange, byte[] file) throws IOException {
        if (file == null) {
            reply(exchange, 404, "");
        } else {
            send(exchange, 200, "application/octet-stream", file);
        }
    }
}
