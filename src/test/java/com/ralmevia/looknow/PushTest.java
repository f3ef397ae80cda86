/*
 * Covers four push paths. The device registers with PushRegisterService under the smid Dart
 * receives, and each uid is bound, sent a new token and unbound. A long-link alert in the
 * background shows a notification whose tap alone reaches the PushFacade callbacks. An FCM launch
 * intent reaches them once per message id. An FCM pass-through message, after
 * inke_push_with_uploader connect, makes the log uploader ask the server again.
 */
package com.ralmevia.looknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.push.PushCallback;
import app.push.PushFacade;
import p.a.serviceinfo.ConfigStore;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import standin.server.LogUploadService;
import standin.server.PushRegisterService;
import standin.server.StandInServer;
import tech.fenmeria.comm.push.platform.ah.InKePushLoader;
import tech.fenmeria.comm.push.platform.ah.PushDispatcher;
import tech.fenmeria.comm.push.platform.fcm.FcmMessagingService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Records what the push callbacks get, as CommPlugin's callback would hand it to Dart. */
    static final class Recorder implements PushCallback {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onNotify(Context context, int source, String reason) {
            events.add("notify " + source + " " + reason);
        }

        @Override
        public boolean onIntercept(Context context, int source, JSONObject message) {
            events.add("click " + source + " " + message.optString("taskid"));
            // Answers true, reporting the message as handled.
            return true;
        }

        @Override
        public void onMessage(Context context, int source, JSONObject message) {
            events.add("message " + source + " " + message.optString("taskid"));
        }
    }

    /**
     * Polls until the supplier gives a non-null value, up to 200 rounds of Dart.idle(25), and
     * returns the last value, which is null on timeout. Callers express "not yet" as null.
     */
    private static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 200 && value.get() == null; i++) {
            Dart.idle(25);
        }
        return value.get();
    }

    @Test
    public void theDeviceRegistersUnderTheSmidDartGetsThenEachUserIsBoundAndUnbound() throws Exception {
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        // The listener comes before inke_atom init so that the smid event is caught.
        List<Object> smids = Dart.listen(dart, "inke_atom_channel_smid_generate");
        Dart.call(dart, "inke_atom", "init", null);
        Dart.call(dart, "inke_network", "init", null);
        Dart.call(dart, "nvwa_serviceinfo", "init", Dart.fromJson("{\"baseUrl\":\"" + StandInServer.BASE + "/serviceinfo/production\"}"));
        // The device-register URL must be known before luban_comm init registers the device.
        await(() -> ConfigStore.getInstance().getUrl("PUSH_DEVICE_REGISTER_URL").isEmpty() ? null : true);
        Dart.call(dart, "luban_comm", "init", null);

        String smid = (String) await(() -> smids.isEmpty() ? null : smids.get(0));
        PushRegisterService.Device device = await(() -> PushRegisterService.DEVICES.get(smid));
        // The FCM token is stored under tokens key 14, the same number the FCM callbacks in the
        // later tests report as their source.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), device.tokens.get(14));
        // versionName 1.0.0 in the manifest.
        assertEquals(10000, device.lastBody.get("version").getAsInt());
        // The second uid is past 2^31, as the long link can give it.
        for (String uid : new String[] {"42", "3000000000"}) {
            Dart.call(dart, "luban_comm", "start", Dart.fromJson("{\"uid\":\"" + uid + "\"}"));
            // Starting the link binds the uid to the device record. await returns the uid only
            // once the record holds it.
            assertEquals(uid, await(() -> uid.equals(device.uid) ? device.uid : null));
            // A token refresh on a freshly created FcmMessagingService replaces the token under
            // key 14.
            Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken("token-" + uid);
            assertEquals("token-" + uid, await(() -> device.tokens.get(14).equals("token-" + uid) ? "token-" + uid : null));
            // Stopping with unbindpush true clears the uid. The empty string has to be matched
            // explicitly, since null means "not yet" to await.
            Dart.call(dart, "luban_comm", "stop", Dart.fromJson("{\"unbindpush\":true}"));
            assertEquals("", await(() -> "".equals(device.uid) ? device.uid : null));
            // The unbind request carries no "meta" field.
            assertEquals(false, device.lastBody.has("meta"));
        }
    }

    @Test
    public void longLinkAlertInBackgroundIsShownAndItsTapReachesTheCallbacks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The message names this channel, so it must exist before the notification is posted to
        // it.
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_HIGH));
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        // A cached importance makes the app appear to be in the background when the push arrives.
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(cached));
        Recorder recorder = new Recorder();
        PushFacade.getInstance().addCallback(recorder);

        // The payload is JSON text nested inside the body: it supplies the taskid "n1" and the
        // link. The aps alert supplies the notification's title and text.
        new InKePushLoader(app).onPush(new JSONObject("{\"agg_type\":\"news\",\"body\":{\"channel_id\":\"news\","
                + "\"payload\":\"{\\\"taskid\\\":\\\"n1\\\",\\\"link\\\":\\\"looknow://live/1\\\"}\","
                + "\"aps\":{\"alert\":{\"title\":\"Live now\",\"body\":\"Tap to watch\"}}}}"));

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Live now", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("news", notification.getChannelId());
        assertEquals(app.getResources().getIdentifier("lb_notify_icon", "drawable", app.getPackageName()),
                notification.getSmallIcon().getResId());
        // Showing the notification calls no callback; only the tap does.
        assertEquals(true, recorder.events.isEmpty());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushDispatcher.class.getName(), tap.getComponent().getClassName());
        // Opening PushDispatcher with the tap intent, then one idle, yields a click and then a
        // notify, both with source 6 and the link as the reason.
        Robolectric.buildActivity(PushDispatcher.class, tap).setup();
        Dart.idle(0);
        assertEquals("[click 6 n1, notify 6 looknow://live/1]", recorder.events.toString());
    }

    @Test
    public void fcmTapOpeningTheAppReachesTheCallbacksOncePerMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        PushFacade.getInstance().addCallback(recorder);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The message id marks the launch as coming from FCM. The payload gives the taskid "f1"
        // and a link.
        launch.putExtra("google.message_id", "0:1700000000%abc");
        launch.putExtra("payload", "{\"taskid\":\"f1\",\"link\":\"looknow://chat\"}");

        ActivityController<FlutterActivity> activity = Robolectric.buildActivity(FlutterActivity.class, launch).setup();
        DartExecutor dart = activity.get().getFlutterEngine().getDartExecutor();
        assertEquals("success", Dart.call(dart, "luban_comm_ext_fcm", "getPlatformVersion", null).kind);
        // The same message id again adds no events.
        activity.newIntent(new Intent(launch));
        // A new id adds a click for "f2" but no notify, since its payload has no link.
        Intent other = new Intent(launch).putExtra("google.message_id", "0:1700000001%abc")
                .putExtra("payload", "{\"taskid\":\"f2\"}");
        activity.newIntent(other);

        assertEquals("[click 14 f1, notify 14 looknow://chat, click 14 f2]", recorder.events.toString());
    }

    @Test
    public void uploaderConnectMakesAnFcmPassThroughAskTheServerForLogs() throws Exception {
        DartExecutor dart = Dart.startApp();
        Dart.call(dart, "inke_atom", "init", null);
        Dart.call(dart, "inke_network", "init", null);
        File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "push-logs");
        logs.mkdirs();
        java.nio.file.Files.write(new File(logs, "a.log").toPath(), "line".getBytes("UTF-8"));
        Dart.call(dart, "inke_log_uploader", "addPath", logs.getPath());
        Map<String, Object> init = new HashMap<>();
        init.put("bizName", "push-test");
        init.put("tokenUrl", StandInServer.BASE + "/log/token");
        init.put("queryStatusUrl", StandInServer.BASE + "/log/status");
        init.put("updateResultUrl", StandInServer.BASE + "/log/result");
        Dart.call(dart, "inke_log_uploader", "init", init);
        // Waits for the first upload, which runs after init.
        await(() -> LogUploadService.RESULTS.get("push-test"));
        // The server wants the logs again; nothing asks it until a push comes.
        LogUploadService.RESULTS.remove("push-test");
        Recorder recorder = new Recorder();
        PushFacade.getInstance().addCallback(recorder);

        // connect answers "success"; any other method answers notImplemented.
        assertEquals("success \"success\"", Dart.call(dart, "inke_push_with_uploader", "connect", null).toString());
        assertEquals("notImplemented", Dart.call(dart, "inke_push_with_uploader", "other", null).kind);
        Bundle data = new Bundle();
        data.putString("google.message_id", "0:1");
        data.putString("payload", "{\"taskid\":\"u1\"}");
        // A data-only FCM message reaches onMessage with source 14 and also sets off a new log
        // query, which refills RESULTS.
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        assertEquals("[message 14 u1]", await(() -> recorder.events.isEmpty() ? null : recorder.events.toString()));
        assertTrue(await(() -> LogUploadService.RESULTS.get("push-test")) != null);
    }
}
