/*
 * Runs IkTracker on its own under a plain Application, with INFO as its AppInfo. One test checks
 * that a real-time event object reaches TrackerUploadService with its fields and query values. The
 * other checks that the event is stored under its priority when the upload cannot connect. Each
 * test sets uploadUrl before tracking, because INFO reads it on every getUploadUrl call. await
 * checks a condition every 20 ms for about ten seconds and fails if it still does not hold.
 */
package app.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.tracker.annotation.Event;
import app.tracker.constant.EventType;
import app.tracker.event.Priority;
import app.tracker.event.TrackEncoder;
import app.util.HashUtil;
import standin.server.StandInServer;
import standin.server.TrackerUploadService;

/** The tracker on its own, with this test's AppInfo: a plain Application, not the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackerTest {
    /**
     * Core priority is sent as md_priority core and Basic as md_etype basic; the order_id field
     * appears as a key in the uploaded JSON line.
     */
    @Event(md_eid = "test_order", md_etype = EventType.Basic, md_priority = Priority.Core, isRealTime = true)
    static class OrderEvent {
        final String order_id;

        OrderEvent(String orderId) {
            this.order_id = orderId;
        }
    }

    /**
     * volatile, so a value set by the test is seen by whichever thread calls getUploadUrl.
     */
    static volatile String uploadUrl;

    static final AppInfo INFO = new AppInfo() {
        @Override
        public String getUploadUrl() {
            return uploadUrl;
        }

        @Override
        public OkHttpClient getHttpClient() {
            return new OkHttpClient();
        }

        @Override
        public String getUserId() {
            return "1001";
        }
    };

    @Before
    public void startTracker() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        IkTracker.getInstance().init(app, INFO);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Returns the first upload with a line containing the order id, or null until one has arrived.
     */
    static TrackerUploadService.Upload uploadOf(String orderId) {
        for (TrackerUploadService.Upload upload : TrackerUploadService.UPLOADS) {
            for (String line : upload.lines) {
                if (line.contains(orderId)) {
                    return upload;
                }
            }
        }
        return null;
    }

    @Test
    public void realtimeObjectEventReachesTheUploadServerWithItsPriority() throws Exception {
        uploadUrl = StandInServer.BASE + "/CLIENT_LOG_UPLOAD";
        IkTracker.getInstance().trackObject(new OrderEvent("o-1"));

        await(() -> uploadOf("o-1") != null);
        TrackerUploadService.Upload upload = uploadOf("o-1");
        assertEquals("core", upload.query.get("md_priority"));
        assertEquals("1001", upload.query.get("uid"));
        JsonObject event = JsonParser.parseString(upload.lines.get(0)).getAsJsonObject();
        assertEquals("o-1", event.get("order_id").getAsString());
        assertEquals("basic", event.get("md_etype").getAsString());
        String eid = event.get("md_eid").getAsString();
        // md_eid is the app's prefix looknow joined with the event's own id, test_order.
        assertTrue(eid, eid.startsWith("looknow") && eid.endsWith("test_order"));
        // The app's prefix from its settings, with no atom init before.
        String eidHash = HashUtil.hash(TrackEncoder.encode("looknow".getBytes()).getBytes());
        // substring(8, 24) takes 16 characters of the hash; they must match the first 16
        // characters of md_session.
        assertEquals(eidHash.substring(8, 24), event.get("md_session").getAsString().substring(0, 16));
    }

    @Test
    public void realtimeEventThatCannotBeUploadedIsStored() throws Exception {
        // Port 1 on localhost is expected to refuse the connection, so the real-time upload fails
        // and the event goes into storage.
        uploadUrl = "http://127.0.0.1:1/CLIENT_LOG_UPLOAD";
        IkTracker.getInstance().trackObject(new OrderEvent("o-2"));

        await(() -> {
            List<String> stored = IkTracker.getInstance().getStorage().getStorage(Priority.Core)
                    .getNormalStorage().values();
            // Exactly one stored entry, and it is the o-2 event.
            return stored.size() == 1 && stored.get(0).contains("o-2");
        });
    }
}
