// Stand-in for the upload servers (part of StandInServer): the token service that signs uploads
// (single: /upload/token; sliced: /MULTI_UPLOAD_TOKEN, where service info points, commands
// init/upload/complete) and an S3-style
// object store (/upload/put/<name> for a single PUT, /upload/store/<key> for multipart uploads;
// initiate, parts with ETags, complete). Stored files are served back under /upload/files/<name>.
// The store only takes requests that carry the signature the token service issued for that URL.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UploadService implements StandInServer.Service {
    /** Finished files, by name (single uploads) or object key (sliced uploads). */
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** Signature issued for each signed store URL (path and query). */
    private static final Map<String, String> SIGNED = new ConcurrentHashMap<>();
    /** Parts of the open multipart uploads: upload id, then part number. */
    private static final Map<String, Map<Integer, byte[]>> UPLOADS = new ConcurrentHashMap<>();
    private static final AtomicInteger SERIAL = new AtomicInteger();

    @Override
    public String path() {
        return "/upload/";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        byte[] body = StandInServer.body(exchange);
        if (path.equals("/upload/token") && method.equals("POST")) {
            JsonArray response = new JsonArray();
            for (JsonElement resource : json(body).getAsJsonObject().getAsJsonArray("resource")) {
                String type = resource.getAsJsonObject().get("type").getAsString();
                String name = SERIAL.incrementAndGet() + "." + type.replaceAll("[^A-Za-z0-9]", "_");
                response.add(token("PUT", "/upload/put/" + name, name, "application/octet-stream"));
            }
            StandInServer.reply(exchange, 200, "{\"dm_error\":0,\"response\":" + response + "}");
        } else if (path.startsWith("/upload/files/") && method.equals("GET")) {
            StandInServer.serve(exchange, FILES.get(path.substring("/upload/files/".length())));
        } else if (!signed(exchange, path, query)) {
            xml(exchange, 403, "<Error><Code>AccessDenied</Code></Error>");
        } else if (path.startsWith("/upload/put/") && method.equals("PUT")) {
            FILES.put(path.substring("/upload/put/".length()), body);
            // The single PUT is answered with no ETag header, unlike S3's PutObject, which returns
            // the object's ETag.
            StandInServer.reply(exchange, 200, "");
        } else if (path.startsWith("/upload/store/")) {
            store(exchange, path.substring("/upload/store/".length()), query, body);
        } else {
            StandInServer.reply(exchange, 404, "{\"dm_error\":404,\"error_msg\":\"no such call\"}");
        }
    }

    /** The sliced-upload token service, at the URL service info gives for MULTI_UPLOAD_TOKEN. */
    public static final class MultiToken implements StandInServer.Service {
        @Override
        public String path() {
            return "/MULTI_UPLOAD_TOKEN";
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            StandInServer.reply(exchange, 200, commands(json(StandInServer.body(exchange)).getAsJsonArray()));
        }
    }

    /** Answers a sliced-upload command list with one signed token per command, in order. */
    private static String commands(JsonArray commands) {
        JsonArray response = new JsonArray();
        for (JsonElement element : commands) {
            JsonObject command = element.getAsJsonObject();
            JsonObject option = command.getAsJsonObject("option");
            String cmd = command.get("cmd").getAsString();
            if (cmd.equals("init")) {
                String key = SERIAL.incrementAndGet() + "." + option.get("object_key").getAsString();
                response.add(token("POST", "/upload/store/" + key + "?uploads", key, "application/xml"));
            } else if (cmd.equals("upload")) {
                String key = option.get("object_key").getAsString();
                response.add(token("PUT", "/upload/store/" + key + "?partNumber=" + option.get("part_number").getAsString()
                        + "&uploadId=" + option.get("upload_id").getAsString(), key, "application/octet-stream"));
            } else if (cmd.equals("complete")) {
                String key = option.get("object_key").getAsString();
                response.add(token("POST", "/upload/store/" + key + "?uploadId=" + option.get("upload_id").getAsString(),
                        key, "application/xml"));
            } else {
                return "{\"dm_error\":400,\"error_msg\":\"unknown cmd " + cmd + "\"}";
            }
        }
        return "{\"dm_error\":0,\"error_msg\":\"\",\"response\":" + response + "}";
    }

    /** Multipart calls of the object store: initiate (?uploads), a part, or complete (?uploadId). */
    private static void store(HttpExchange exchange, String key, String query, byte[] body) throws IOException {
        Map<String, String> params = new TreeMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        if (params.containsKey("uploads")) {
            String uploadId = UUID.randomUUID().toString();
            UPLOADS.put(uploadId, new ConcurrentHashMap<>());
            xml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>standin</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            return;
        }
        Map<Integer, byte[]> parts = UPLOADS.get(params.get("uploadId"));
        if (parts == null) {
            xml(exchange, 404, "<Error><Code>NoSuchUpload</Code></Error>");
        } else if (params.containsKey("partNumber")) {
            parts.put(Integer.valueOf(params.get("partNumber")), body);
            exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            StandInServer.reply(exchange, 200, "");
        } else {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            NodeList list = parse(body).getElementsByTagName("Part");
            for (int i = 0; i < list.getLength(); i++) {
                Element part = (Element) list.item(i);
                String number = part.getElementsByTagName("PartNumber").item(0).getTextContent();
                String etag = part.getElementsByTagName("ETag").item(0).getTextContent();
                byte[] bytes = parts.get(Integer.valueOf(number));
                // Each listed part must have number i + 1 for its place (1, 2, 3 and so on) and an
                // ETag equal to the quoted MD5 hex of the stored bytes. S3 also accepts ascending
                // part numbers with gaps. A failure here is answered with status 200, where S3
                // answers InvalidPart with 400.
                if (i + 1 != Integer.parseInt(number) || bytes == null || !etag.equals("\"" + md5(bytes) + "\"")) {
                    xml(exchange, 200, "<Error><Code>InvalidPart</Code></Error>");
                    return;
                }
                file.write(bytes);
            }
            int count = list.getLength();
            // An upload is completed only when every stored part is listed, so listing fewer parts
            // is refused. S3 instead completes with just the listed parts and drops the rest, and
            // it answers InvalidPartOrder with 400, not 200.
            if (count != parts.size()) {
                xml(exchange, 200, "<Error><Code>InvalidPartOrder</Code></Error>");
                return;
            }
            UPLOADS.remove(params.get("uploadId"));
            FILES.put(key, file.toByteArray());
            xml(exchange, 200, "<CompleteMultipartUploadResult><Key>" + key + "</Key></CompleteMultipartUploadResult>");
        }
    }

    /** A signed token for one store call; the signature is kept for that URL. */
    private static JsonObject token(String method, String pathAndQuery, String key, String contentType) {
        String signature = "standin " + UUID.randomUUID();
        SIGNED.put(pathAndQuery, signature);
        JsonObject token = new JsonObject();
        token.addProperty("method", method);
        token.addProperty("url", StandInServer.BASE + pathAndQuery);
        token.addProperty("object_key", key);
        token.addProperty("effect_url", StandInServer.BASE + "/upload/files/" + key);
        JsonObject headers = new JsonObject();
        headers.add("Content-Type", list(contentType));
        headers.add("Authorization", list(signature));
        headers.add("Date", list(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC))));
        token.add("headers", headers);
        return token;
    }

    private static boolean signed(HttpExchange exchange, String path, String query) {
        // A request passes only when its Authorization header equals the exact string the token
        // service stored for this path and query. The method, body, Date and Content-Type are not
        // checked, unlike S3, which recomputes the signature over the request itself.
        String signature = SIGNED.get(query == null ? path : path + "?" + query);
        return signature != null && signature.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static JsonArray list(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static void xml(HttpExchange exchange, int status, String text) throws IOException {
        StandInServer.send(exchange, status, "application/xml", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Document parse(byte[] body) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(body));
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | IOException e) {
            throw new IllegalArgumentException("bad part list: " + e.getMessage());
        }
    }

    private static JsonElement json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
