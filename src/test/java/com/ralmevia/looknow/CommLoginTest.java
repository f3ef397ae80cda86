package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;

/** luban_comm start: handshake and login over the loopback long link, then clearCache closes it. */
@RunWith(RobolectricTestRunner.class)
public class CommLoginTest {

    @Test
    public void startLogsInOverTheLongLink() throws Exception {
        DartExecutor dart = LubanComm.init();
        assertEquals(false, Dart.call(dart, "luban_comm", "isAvailable", null).value);

        JSONObject login = LubanComm.start(dart, "1001");

        assertEquals(login.toString(), 0, login.getInt("errcode"));
        assertEquals("g1001", login.getJSONObject("responseMap").getString("gid"));
        assertEquals(true, Dart.call(dart, "luban_comm", "isAvailable", null).value);
        // A second start while connected is refused.
        assertEquals(2001, LubanComm.start(dart, "1001").getInt("errcode"));

        assertEquals(true, Dart.call(dart, "luban_comm", "clearCache", null).value);
        assertEquals(false, Dart.call(dart, "luban_comm", "isAvailable", null).value);
    }
}
