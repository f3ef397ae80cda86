/*
 * Calls inke_network against the server's echo endpoints, which answer with the method, query,
 * headers and body they received. get must merge the URL's own query with queryParams, encoding
 * the space as '+', and must forward the caller's headers. inkePost must send the body map as JSON
 * text and answer a map of code, headers and body. A non-http URL is a parameter error (-10000),
 * and an unreachable port is a transport error (1001).
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkPluginTest {

    @Test
    public void initAnswersAndGetAndPostReachTheServer() throws Exception {
        DartExecutor dart = Dart.startApp();
        assertEquals("success null", Dart.call(dart, "inke_network", "init", null).toString());

        // get: the caller's query params and headers are sent; the reply is the body text.
        Dart.Reply get = Dart.call(dart, "inke_network", "get", Dart.fromJson("{\"url\":\"" + StandInServer.BASE
                + "/echo/get?a=1\",\"queryParams\":{\"q\":\"x y\"},\"headers\":{\"X-Dart\":\"1\"}}"));
        assertEquals(get.toString(), "success", get.kind);
        // For get, the reply value is the echo body as a string.
        JsonObject echo = JsonParser.parseString((String) get.value).getAsJsonObject();
        assertEquals("GET", echo.get("method").getAsString());
        String query = echo.get("query").getAsString();
        // The URL's own a=1 comes first. "&q=x+y&" also requires another pair after q, so q is not
        // the last parameter.
        assertEquals(query, true, query.startsWith("a=1&") && query.contains("&q=x+y&"));
        // One '&' between pairs: no empty pair anywhere in the query.
        for (String pair : query.split("&", -1)) {
            assertEquals(query, true, pair.indexOf('=') > 0);
        }
        // The echo reports header names in lower case, so X-Dart is read back as x-dart.
        assertEquals("1", echo.getAsJsonObject("headers").get("x-dart").getAsString());

        // inkePost: the body map goes as JSON text; the reply carries code, headers and body.
        Dart.Reply post = Dart.call(dart, "inke_network", "inkePost", Dart.fromJson("{\"url\":\"" + StandInServer.BASE
                + "/echo/post\",\"body\":{\"k\":\"v\"}}"));
        assertEquals(post.toString(), "success", post.kind);
        // For inkePost, the reply value is a map rather than text.
        Map<?, ?> reply = (Map<?, ?>) post.value;
        assertEquals(200, reply.get("code"));
        assertEquals(true, String.valueOf(((Map<?, ?>) reply.get("headers")).get("X-trace-id")).startsWith("trace-"));
        echo = JsonParser.parseString((String) reply.get("body")).getAsJsonObject();
        assertEquals("POST", echo.get("method").getAsString());
        assertEquals("{\"k\":\"v\"}", echo.get("body").getAsString());
        // The JSON body is sent with a text/plain content type.
        assertEquals("text/plain; charset=utf-8", echo.getAsJsonObject("headers").get("content-type").getAsString());
    }

    @Test
    public void aUrlThatIsNotHttpIsAParameterErrorAndADeadServerATransportError() throws Exception {
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "inke_network", "init", null);
        assertEquals("error -10000 参数错误 \"url异常\"",
                Dart.call(dart, "inke_network", "get", Dart.fromJson("{\"url\":\"ftp://127.0.0.1/x\"}")).toString());
        assertEquals("error 1001 request failed null",
                Dart.call(dart, "inke_network", "post", Dart.fromJson("{\"url\":\"http://127.0.0.1:1/x\"}")).toString());
    }
}
