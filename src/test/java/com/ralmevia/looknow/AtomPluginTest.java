/*
 * Tests the inke_atom channel, which keeps the atom parameters. The first test subscribes to the
 * userid event channel and calls init, then waits for the events stored at startup. It then sets
 * uid/sid, locale and an extra, and reads them back through getAtomMap and getAtomString. The
 * second test checks that setters given null or only half their arguments answer false and leave
 * earlier values alone. Stored events are read straight from IkTracker's Normal-priority storage.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tracker.IkTracker;
import app.tracker.event.Priority;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

@RunWith(RobolectricTestRunner.class)
public class AtomPluginTest {

    @Test
    public void initAndSettersReachTheAtomParamsAndTheUseridEvent() throws Exception {
        DartExecutor dart = Dart.startApp();
        List<Object> userids = new ArrayList<>();
        // The sink collects each uid the app emits, and errors and end of stream are ignored.
        // assertTrue checks that a stream handler took the listen.
        assertTrue(dart.listen("inke_atom_channel_userid_change", null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                userids.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void endOfStream() {
            }
        }));
        assertEquals("success true", Dart.call(dart, "inke_atom", "init", null).toString());
        // Stored, as the network is off: the launch's native events, with the app's prefix although
        // they came before init, and one device info for the launch and one for init's changes.
        String events = "";
        // Polls up to 100 times at 20 ms until auto_device_info appears twice. Two occurrences
        // split the text into 3 pieces: "a auto_device_info b auto_device_info c" gives a, b and
        // c.
        for (int i = 0; i < 100 && events.split("auto_device_info").length < 3; i++) {
            Dart.idle(20);
            events = storedEvents();
        }
        // Waits another 100 ms and reads again, so a late extra device-info event would show up
        // and break the exact count below.
        Dart.idle(100);
        events = storedEvents();
        assertTrue(events, events.contains("\"md_eid\":\"looknowauto_session_start\""));
        // The same split, on the full quoted field: 3 pieces means exactly two
        // looknowauto_device_info events.
        assertEquals(events, 3, events.split("\"md_eid\":\"looknowauto_device_info\"").length);

        // nanoTime makes the uid unique to this run, so the checks below can only pass with the
        // value this call set.
        String uid = "u" + System.nanoTime();
        Map<String, Object> ids = new HashMap<>();
        ids.put("uid", uid);
        ids.put("sid", "s-atom");
        assertEquals("success true", Dart.call(dart, "inke_atom", "setUidSid", ids).toString());
        assertEquals("success true", Dart.call(dart, "inke_atom", "setLocaleLanguage", "pt").toString());
        Map<String, Object> extra = new HashMap<>();
        extra.put("name", "ab");
        extra.put("value", "b2");
        assertEquals("success true", Dart.call(dart, "inke_atom", "setExtra", extra).toString());
        // One looper step, so work posted by the setters runs before the values are read back.
        Dart.idle(0);

        @SuppressWarnings("unchecked")
        Map<String, String> atom = (Map<String, String>) Dart.call(dart, "inke_atom", "getAtomMap", null).value;
        // cv from the manifest: ah_appid "looknow:LN", ah_version 1.0.0.
        assertEquals("LN1.0.0_Android", atom.get("cv"));
        assertEquals(uid, atom.get("uid"));
        assertEquals("pt", atom.get("lca_lang"));
        assertEquals("b2", atom.get("ab"));
        String text = (String) Dart.call(dart, "inke_atom", "getAtomString", null).value;
        // The atom string joins key=value pairs with &, with uid followed directly by sid.
        assertTrue(text, text.contains("&uid=" + uid + "&sid=s-atom&") && text.contains("&lca_lang=pt"));
        // The userid channel emitted exactly once, with the new uid. Nothing else in this test
        // emitted on it.
        assertEquals("[" + uid + "]", userids.toString());
    }

    /**
     * Joins the values of the Normal-priority storage into one string, for substring checks.
     */
    private static String storedEvents() {
        return IkTracker.getInstance().getStorage().getStorage(Priority.Normal).getNormalStorage().values().toString();
    }

    @Test
    public void nullOrIncompleteArgumentsReplyFalseAndChangeNothing() throws Exception {
        DartExecutor dart = Dart.startApp();
        // A valid vv is set first, so the null call below can be shown to leave it unchanged.
        Dart.call(dart, "inke_atom", "setVv", "vv-1");
        assertEquals("success false", Dart.call(dart, "inke_atom", "setVv", null).toString());
        Map<String, Object> half = new HashMap<>();
        half.put("latitude", "1.5");
        // Only latitude is given and longitude is missing.
        assertEquals("success false", Dart.call(dart, "inke_atom", "setLatitudeAndLongitude", half).toString());

        @SuppressWarnings("unchecked")
        Map<String, String> atom = (Map<String, String>) Dart.call(dart, "inke_atom", "getAtomMap", null).value;
        assertEquals("vv-1", atom.get("vv"));
        String text = (String) Dart.call(dart, "inke_atom", "getAtomString", null).value;
        // The half-given latitude never reached the atom string.
        assertTrue(text, !text.contains("1.5"));
    }
}
