// Stand-in for the tracker's upload server (part of StandInServer), at the URL the service info
// gives for CLIENT_LOG_UPLOAD: a POST whose body is gzip of event lines is stored with its query
// parameters and answered {"dm_error":0}; a body that is not gzip is refused with dm_error 1.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class TrackerUploadService implements StandInServer.Service {
    /** One upload request: its query parameters and its event lines. */
    public static final class Upload {
        public final Map<String, String> query;
        public final List<String> lines;

        Upload(Map<String, String> query, List<String> lines) {
            this.query = query;
            this.lines = lines;
        }
    }

    /** Every upload received, oldest first. */
    public static final List<Upload> UPLOADS = new CopyOnWriteArrayList<>();

    @Override
    public String path() {
        return "/CLIENT_LOG_UPLOAD";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.reply(exchange, 405, "{\"dm_error\":405,\"error_msg\":\"POST only\"}");
            return;
        }
        byte[] body = StandInServer.body(exchange);
        String text;
        try {
            text = new String(gunzip(body), StandardCharsets.UTF_8);
        } catch (IOException e) {
            StandInServer.reply(exchange, 200, "{\"dm_error\":1,\"error_msg\":\"body is not gzip\"}");
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        UPLOADS.add(new Upload(query(exchange.getRequestURI().getRawQuery()), lines));
        StandInServer.reply(exchange, 200, "{\"dm_error\":0,\"error_msg\":\"\"}");
    }

    private static byte[] gunzip(byte[] body) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            List<String> parts = Arrays.asList(pair.split("=", 2));
            String value = parts.size() > 1 ? parts.get(1) : "";
            query.put(URLDecoder.decode(parts.get(0), StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
