/*
 * Runs the luban_comm login sequence through the LubanComm helpers. After init, a start before the
 * service info answers 2002, and a second start after it answers 2001. The test then polls
 * isAvailable for up to about 20 s. Finally, clearCache followed by a fresh start must succeed
 * with errcode 0 and a gid derived from the uid.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * luban_comm start: started before the service info, the link keeps retrying and logs in by itself
 * once the addresses come; clearCache closes it, and a start logs in over the loopback long link.
 */
@RunWith(RobolectricTestRunner.class)
public class CommLoginTest {

    @Test
    public void startLogsInOverTheLongLink() throws Exception {
        DartExecutor dart = LubanComm.startApp();
        assertEquals(true, Dart.call(dart, "luban_comm", "init", null).value);
        // 2002 is what a start issued before serviceInfo answers.
        assertEquals(2002, LubanComm.start(dart, "1001").getInt("errcode"));
        LubanComm.serviceInfo(dart);
        // A second start is refused, as the first is still retrying; it fetches the time config now
        // that the service info has its URL.
        assertEquals(2001, LubanComm.start(dart, "1001").getInt("errcode"));
        // Up to 200 polls of 100 ms while the retrying link logs in by itself.
        for (int i = 0; i < 200 && Dart.call(dart, "luban_comm", "isAvailable", null).value != Boolean.TRUE; i++) {
            Dart.idle(100);
        }
        assertEquals(true, Dart.call(dart, "luban_comm", "isAvailable", null).value);

        assertEquals(true, Dart.call(dart, "luban_comm", "clearCache", null).value);
        // clearCache takes the link down at once: isAvailable is false right after it.
        assertEquals(false, Dart.call(dart, "luban_comm", "isAvailable", null).value);
        JSONObject login = LubanComm.start(dart, "1001");
        assertEquals(login.toString(), 0, login.getInt("errcode"));
        // The gid comes back as "g" followed by the uid passed to start.
        assertEquals("g1001", login.getJSONObject("responseMap").getString("gid"));
    }
}
