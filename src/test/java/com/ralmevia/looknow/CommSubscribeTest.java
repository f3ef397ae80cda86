/*
 * Subscribes uid 1003's link to room1234 and checks LinkServer's subscriber count. It checks that
 * an operator-published message reaches the message channel and that 40 back-to-back messages
 * arrive in order. syncHistory must return the first message. After unsubscribing, the subscriber
 * is gone and a publish reaches nobody.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.LinkServer;

/** luban_comm subscribe/unsubscribe, the topic messages of inke_connection_receive_message_channel and syncHistory. */
@RunWith(RobolectricTestRunner.class)
public class CommSubscribeTest {

    @Test
    public void subscribedTopicMessagesReachTheMessageChannel() throws Exception {
        DartExecutor dart = LubanComm.init();
        // The list is read by index later: index 0 holds "hi room" and indices 1 to 40 hold the
        // numbered messages.
        List<Object> events = Dart.listen(dart, "inke_connection_receive_message_channel");
        assertEquals(0, LubanComm.start(dart, "1003").getInt("errcode"));

        JSONObject subscribed = new JSONObject(String.valueOf(
                Dart.call(dart, "luban_comm", "subscribe", Dart.fromJson("{\"subscribeId\":\"room1234\"}")).value));
        assertEquals(subscribed.toString(), 0, subscribed.getInt("errcode"));
        assertEquals(1, LinkServer.subscribers("room1234"));
        // Sent by an operator, through the stand-in's HTTP server.
        assertEquals(1, LubanComm.operator(dart, "publish",
                "{\"subscribeId\":\"room1234\",\"message\":{\"text\":\"hi room\"}}").getInt("count"));
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Dart.idle(25);
        }
        assertEquals("hi room", new JSONObject(String.valueOf(events.get(0))).getString("text"));
        // Two messages sent in a row come down in their order (a race, so tried 20 times).
        for (int n = 1; n <= 40; n += 2) {
            LinkServer.publish("room1234", new JSONObject().put("n", n));
            LinkServer.publish("room1234", new JSONObject().put("n", n + 1));
            // Up to 200 polls of 10 ms per pair.
            for (int i = 0; i < 200 && events.size() <= n + 1; i++) {
                Dart.idle(10);
            }
        }
        for (int n = 1; n <= 40; n++) {
            // With the first message at index 0, numbered message n must sit at index n.
            assertEquals(events.toString(), n, new JSONObject(String.valueOf(events.get(n))).getInt("n"));
        }
        // The history of the live id comes with the server's reply.
        JSONObject history = new JSONObject(String.valueOf(
                Dart.call(dart, "luban_comm", "syncHistory", Dart.fromJson("{\"subscribeId\":\"room1234\"}")).value));
        // The first history entry is the operator's publish, the only one with text.
        JSONObject first = history.getJSONObject("responseMap").getJSONArray("messages").getJSONObject(0);
        assertEquals("hi room", first.getString("text"));

        JSONObject unsubscribed = new JSONObject(String.valueOf(
                Dart.call(dart, "luban_comm", "unsubscribe", Dart.fromJson("{\"subscribeId\":\"room1234\"}")).value));
        assertEquals(0, unsubscribed.getInt("errcode"));
        assertEquals(0, LinkServer.subscribers("room1234"));
        // publish returns how many subscribers got the message, and after unsubscribe that must be
        // zero.
        assertFalse(LinkServer.publish("room1234", new JSONObject().put("text", "gone")) > 0);
    }
}
