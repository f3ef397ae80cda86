/*
 * Logs in as uid 1004, then stops with unbindpush. LubanComm.operator then pushes a message that
 * needs an ACK. The test polls until the pass-through channel has an event and LinkServer lists
 * the task id as acked. It then checks the operator's acked answer and the event's text and
 * taskid.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.LinkServer;

/** A long-link push that needs an ACK is acknowledged, and after logout it reaches the pass-through channel. */
@RunWith(RobolectricTestRunner.class)
public class CommPushTest {

    @Test
    public void aPushIsAckedAndPassedThrough() throws Exception {
        DartExecutor dart = LubanComm.init();
        // Listening starts before login, so no pass-through event can be missed.
        List<Object> events = Dart.listen(dart, "inke_push_channel_passthrough");
        assertEquals(0, LubanComm.start(dart, "1004").getInt("errcode"));
        // Logout with push unbound keeps the link up and hands long-link pushes to the app again.
        assertEquals(0, new JSONObject(String.valueOf(
                Dart.call(dart, "luban_comm", "stop", Dart.fromJson("{\"unbindpush\":true}")).value)).getInt("errcode"));

        // Pushed by an operator, through the stand-in's HTTP server.
        String taskId = LubanComm.operator(dart, "push", "{\"node\":{\"text\":\"pushed\"},\"needAck\":true}")
                .getString("taskid");
        // Up to 200 polls of 25 ms, about 5 s. Both the event and the ACK must arrive before the
        // loop ends early.
        for (int i = 0; i < 200 && (events.isEmpty() || !LinkServer.acked().contains(taskId)); i++) {
            Dart.idle(25);
        }

        // The operator's acked list must begin with this task id.
        assertEquals(taskId, LubanComm.operator(dart, "acked", "{}").getJSONArray("acked").getString(0));
        // The event is parsed as JSON. It carries the pushed node's fields plus the taskid.
        JSONObject passed = new JSONObject(String.valueOf(events.get(0)));
        assertEquals("pushed", passed.getString("text"));
        assertEquals(taskId, passed.getString("taskid"));
    }
}
