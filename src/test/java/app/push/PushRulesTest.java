/*
 * Feeds push payloads to PassThroughHandler, InKePushLoader and NotificationHandler. A
 * PushCallback added to PushFacade records which payloads reach the app as messages, clicks or
 * notifications. Each callback appends one line to events, so an assertion checks both which calls
 * happened and their order. The pass-through tests idle the main looper before reading events,
 * because delivery finishes there.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import p.a.e.e.notify.NotificationHandler;
import p.a.e.e.passthrough.PassThroughHandler;
import p.a.e.e.push.util.PushUtils;
import tech.fenmeria.comm.push.platform.ah.InKePushLoader;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        PushFacade.getInstance().addCallback(new PushCallback() {
            public void onNotify(Context context, int source, String link) {
                events.add("notify " + link);
            }

            public boolean onIntercept(Context context, int source, JSONObject message) {
                events.add("click " + message.optString("taskid"));
                // Returns true only when the message has a link; the tap test shows onNotify
                // follows only in that case.
                return message.has("link");
            }

            public void onMessage(Context context, int source, JSONObject message) {
                events.add("message " + source + " " + message.optString("taskid"));
            }
        });
    }

    @Test
    public void passThroughDropsMessagesWithoutTaskIdAndRepeatedTaskIds() {
        // taskid a arrives from source 14 and again from source 6 with an extra field. The repeat
        // is dropped although the source and content differ, so repeats are detected by taskid.
        PassThroughHandler.handle(app, 14, "{\"taskid\":\"a\"}");
        PassThroughHandler.handle(app, 6, "{\"taskid\":\"a\",\"other\":1}");
        // Text with no taskid and text that is not JSON are both dropped without an error.
        PassThroughHandler.handle(app, 14, "{\"text\":\"no task\"}");
        PassThroughHandler.handle(app, 14, "not json");
        PassThroughHandler.handle(app, 6, "{\"taskid\":\"b\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[message 14 a, message 6 b]", events.toString());
    }

    @Test
    public void longLinkPushInForegroundPassesThroughEvenWithAnAlert() throws Exception {
        // Robolectric's app process is in the foreground.
        new InKePushLoader(app).onPush(new JSONObject("{\"body\":{\"channel_id\":\"x\",\"payload\":\"{\\\"taskid\\\":\\\"p1\\\"}\","
                + "\"aps\":{\"alert\":{\"title\":\"t\"}}}}"));
        // A plain object with a taskid is also taken as the payload itself.
        new InKePushLoader(app).onPush(new JSONObject("{\"taskid\":\"p2\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[message 6 p1, message 6 p2]", events.toString());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationTapIsDroppedWhenMalformedAndNotifiesOnlyWithALink() {
        // Malformed and empty text reach no callback at all.
        NotificationHandler.handle(app, 6, "{broken");
        NotificationHandler.handle(app, 6, "");
        NotificationHandler.handle(app, 6, "{\"taskid\":\"c1\"}");
        NotificationHandler.handle(app, 6, "{\"taskid\":\"c2\",\"link\":\"looknow://x\"}");
        // c1 has no link, so its click is followed by no notify.
        assertEquals("[click c1, click c2, notify looknow://x]", events.toString());
    }

    @Test
    public void theAppProcessIsTheMainProcess() {
        assertTrue(PushUtils.isMainProcess(app));
    }
}
