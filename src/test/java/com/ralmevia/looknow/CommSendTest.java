package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;

/** luban_comm sendMessage: a COMMON request and its reply, matched by sequence. */
@RunWith(RobolectricTestRunner.class)
public class CommSendTest {

    @Test
    public void sendMessageGetsTheServersReply() throws Exception {
        DartExecutor dart = LubanComm.init();
        assertEquals(0, LubanComm.start(dart, "1002").getInt("errcode"));
        // The first heartbeat goes out 2 s after login; the link must still carry requests after it.
        Dart.idle(2500);

        Dart.Reply reply = Dart.call(dart, "luban_comm", "sendMessage",
                Dart.fromJson("{\"messageMap\":{\"text\":\"hello\",\"to\":7}}"));

        JSONObject result = new JSONObject(String.valueOf(reply.value));
        assertEquals(result.toString(), 0, result.getInt("errcode"));
        JSONObject echoed = result.getJSONObject("responseMap");
        assertEquals("hello", echoed.getString("text"));
        assertEquals(7, echoed.getInt("to"));
        assertEquals("g1002", echoed.getString("gid"));
    }
}
