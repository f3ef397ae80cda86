/*
 * Logs in as uid 1002 with analytics uploads sent to StandInServer's CLIENT_LOG_UPLOAD path, and
 * waits past the first heartbeat. It then sends a message through sendMessage and checks that the
 * reply echoes the message fields along with the session's gid. Finally it polls
 * TrackerUploadService.UPLOADS for a link_ca_conn_rtt line and checks that its rtt is positive and
 * its score fields are non-empty.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.StandInServer;
import standin.server.TrackerUploadService;

/** luban_comm sendMessage: a COMMON request and its reply, matched by sequence; the heartbeat's RTT event. */
@RunWith(RobolectricTestRunner.class)
public class CommSendTest {

    @Test
    public void sendMessageGetsTheServersReply() throws Exception {
        DartExecutor dart = LubanComm.init();
        // Points inke_data_analytics uploads at this path, so the RTT event can be found in
        // TrackerUploadService.UPLOADS.
        Dart.call(dart, "inke_data_analytics", "init",
                Collections.singletonMap("uploadUrl", StandInServer.BASE + "/CLIENT_LOG_UPLOAD"));
        assertEquals(0, LubanComm.start(dart, "1002").getInt("errcode"));
        // The first heartbeat goes out 2 s after login; the link must still carry requests after it.
        Dart.idle(2500);

        Dart.Reply reply = Dart.call(dart, "luban_comm", "sendMessage",
                Dart.fromJson("{\"messageMap\":{\"text\":\"hello\",\"to\":7}}"));

        // The reply value is JSON text holding errcode and responseMap.
        JSONObject result = new JSONObject(String.valueOf(reply.value));
        assertEquals(result.toString(), 0, result.getInt("errcode"));
        JSONObject echoed = result.getJSONObject("responseMap");
        assertEquals("hello", echoed.getString("text"));
        assertEquals(7, echoed.getInt("to"));
        // Besides echoing text and to, the reply carries gid "g1002" for the logged-in uid.
        assertEquals("g1002", echoed.getString("gid"));

        // The heartbeat's round trip goes to the tracker as a link-quality event.
        String rtt = null;
        // Up to 400 polls of 100 ms, about 40 s, taking the first uploaded line that names the
        // event.
        for (int i = 0; i < 400 && rtt == null; i++) {
            Dart.idle(100);
            rtt = TrackerUploadService.UPLOADS.stream().flatMap(u -> u.lines.stream())
                    .filter(line -> line.contains("link_ca_conn_rtt")).findFirst().orElse(null);
        }
        assertNotNull("no link_ca_conn_rtt uploaded", rtt);
        JSONObject event = new JSONObject(rtt);
        // rtt arrives as a string field and is parsed as a long.
        assertTrue(event.toString(), Long.parseLong(event.getString("rtt")) > 0);
        assertTrue(event.toString(), !event.getString("net_status").isEmpty() && !event.getString("net_score").isEmpty()
                && !event.getString("stability_score").isEmpty() && !event.getString("wait_score").isEmpty());
    }
}
