/*
 * Robolectric tests that drive the IM plugin through its method channel on a running Dart app,
 * collect what it reports on the event channel, and check the results against the server's
 * MESSAGES and CONTACTS and the local ChatDatabase. Setup gives each test a fresh uid with peer
 * uid+1, marks the user authorised and sets uid and sid, then subscribes to events. It then waits
 * for the MESSAGE_SEND config URL, calls imSDKInit and waits for a database session. The call,
 * await and event helpers turn the channel's asynchronous replies into blocking, polled checks,
 * and teardown calls imSDKClear.
 */
package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import chat.data.store.ChatDatabase;
import chat.data.store.ChatDatabase2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralmevia.chatdata.entity.ChatContact;
import com.ralmevia.chatdata.entity.ChatMessage;
import com.ralmevia.looknow.Dart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import p.a.serviceinfo.ConfigStore;
import standin.server.ImService;

/** The IM jobs through the SqImPlugin channel, against the stand-in IM server. */
@RunWith(RobolectricTestRunner.class)
public class ImPluginTest {
    private static final String CH = "SqImPlugin";
    /**
     * Shared by every test in the JVM, so each test's ids differ from those of earlier tests; the
     * step of 10 leaves room for uid, peer and peer+1.
     */
    private static long nextUid = 71000;

    private DartExecutor dart;
    private long uid;
    private long peer;
    /**
     * Filled by the event sink and scanned by event() while more events may arrive; a
     * copy-on-write list lets that scan run without a ConcurrentModificationException.
     */
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        // Example: the first test gets uid 71010 and peer 71011, the next gets 71020 and 71021.
        uid = nextUid += 10;
        peer = uid + 1;
        dart = Dart.startApp();
        // Authorisation, then uid and sid, are set before imSDKInit so the SDK starts for this
        // user.
        Dart.call(dart, "luban_launcher", "setAuthStatus", true);
        Map<String, Object> ids = new HashMap<>();
        ids.put("uid", String.valueOf(uid));
        ids.put("sid", "s-im");
        Dart.call(dart, "inke_atom", "setUidSid", ids);
        // Subscribed before imSDKInit so that events from every later call are captured.
        dart.listen("sq_im_plugin_event_channel", null, new EventChannel.EventSink() {
            @SuppressWarnings("unchecked")
            @Override
            public void success(Object event) {
                // Each event is a map whose "method" names it and whose "data" holds a JSON
                // string, as event() reads it.
                events.add((Map<String, Object>) event);
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void endOfStream() {
            }
        });
        await(() -> !ConfigStore.getInstance().getUrl("MESSAGE_SEND").isEmpty());
        call("imSDKInit", null);
        // getSession throws NullPointerException while no database is open, as the last test
        // shows; the catch turns that into null so await keeps polling.
        await(() -> { try { return ChatDatabase2.getSession(); } catch (NullPointerException e) { return null; } });
    }

    @After
    public void clear() {
        call("imSDKClear", null);
    }

    private void call(String method, Object args) {
        Dart.call(dart, CH, method, args, 50);
    }

    /**
     * Polls up to 500 times with 20 ms of idle between tries, roughly 10 seconds. Null or FALSE
     * means not ready, so a Boolean supplier waits until true; any other value is returned.
     */
    private <T> T await(Supplier<T> value) {
        for (int i = 0; i < 500; i++) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Dart.idle(20);
        }
        throw new AssertionError("timed out");
    }

    /** The data of the count-th event (1-based) of that name, once it has come. */
    private JSONObject event(String name, int count) {
        return await(() -> {
            int n = 0;
            for (Map<String, Object> e : events) {
                // Counts matches from the start on every poll, so count 2 waits for the second
                // event of that name and skips the first.
                if (name.equals(e.get("method")) && ++n == count) {
                    return JSON.parseObject((String) e.get("data"));
                }
            }
            return null;
        });
    }

    /**
     * Takes alternating key and value arguments; keys must be Strings, and an odd count fails on
     * the missing value.
     */
    private Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private void openChat() {
        // The peer id is sent as an int; the ids used here are small enough to fit.
        call("imChatViewInit", args("peer_id", (int) peer, "user_info", args("nick", "Bo")));
    }

    @Test
    public void sendReachesTheServerAndStoresTheServerMessageOnce() {
        openChat();
        call("imChatViewSendNewMsg", args("type", 1, "peer_id", (int) peer, "confirm", 0, "content", args("text", "hi")));

        JSONObject net = event("imChatViewSendNewMsgNetCallBack", 1);
        assertEquals(0, net.getIntValue("dm_error"));
        // The second event of this name carries the result; the first is skipped.
        JSONObject sent = event("imChatViewSendNewMsg", 2).getJSONObject("data");
        // The newest server message is the one this send just added.
        ImService.Message stored = ImService.MESSAGES.get(ImService.MESSAGES.size() - 1);
        assertEquals(uid, stored.from);
        assertEquals("{\"text\":\"hi\"}", stored.content);
        assertEquals(stored.msgid, sent.getLongValue("msgid"));
        assertEquals(net.getJSONObject("data").getLongValue("seq_id"), stored.seq_id);

        // The local row (status 4) became the server message, not a second row.
        ChatMessage row = await(() -> {
            List<ChatMessage> rows = ChatDatabase.INSTANCE.loadFirstMessages(10, peer);
            // Polls until exactly one row exists and its status is 0; a second row or status 4
            // would keep waiting and time out.
            return rows.size() == 1 && rows.get(0).getStatus() == 0 ? rows.get(0) : null;
        });
        assertEquals(stored.msgid, row.getMsgid());
    }

    @Test
    public void sendToSelfIsRejectedAndKeptAsFailed() {
        // Opens the chat with the user's own id, so the send targets self.
        peer = uid;
        openChat();
        call("imChatViewSendNewMsg", args("type", 1, "peer_id", (int) uid, "confirm", 0, "content", args("text", "me")));
        JSONObject sent = event("imChatViewSendNewMsg", 2).getJSONObject("data");
        assertEquals(5, sent.getIntValue("status"));
        assertEquals("invalid peer", sent.getString("msg_error"));
        // The rejected message is also stored once locally, with the same status 5.
        assertEquals(5, await(() -> ChatDatabase.INSTANCE.getMessagesByPeer(uid).size() == 1 ? ChatDatabase.INSTANCE.getMessagesByPeer(uid).get(0) : null).getStatus());
    }

    @Test
    public void firstScreenHistoryAndNewPageThroughTheServer() {
        // 25 messages m0 to m24 from peer to uid, so the first screen of 20 leaves 5 older ones.
        for (int i = 0; i < 25; i++) {
            ImService.send(peer, uid, 1, "{\"text\":\"m" + i + "\"}", 0, null);
        }
        openChat();
        call("imChatViewLoadFirstScreenMsgList", args("peer_id", (int) peer));
        JSONArray first = await(() -> {
            JSONObject d = event("imChatViewLoadFirstScreenMsgList", 2).getJSONObject("data");
            return d.getJSONArray("msgs");
        });
        assertEquals(20, first.size());
        // Read up to the newest message was reported.
        assertEquals(0, await(() -> ImService.CONTACTS.get(uid).get(peer).unread_count == 0 ? 0 : null).intValue());

        call("imChatViewLoadHistoryMsgList", args("peer_id", (int) peer));
        JSONArray older = event("imChatViewLoadHistoryMsgList", 1).getJSONObject("data").getJSONArray("msgs");
        // The page holds the remaining 25 - 20 = 5 messages, so each must be one of m0 to m4.
        assertEquals(5, older.size());
        for (Object o : older) {
            assertTrue(((JSONObject) o).getString("content").matches("\\{\"text\":\"m[0-4]\"\\}"));
        }
        // Opened again, the history comes from the stored block, down to its oldest message m0.
        call("imChatViewClear", null);
        openChat();
        call("imChatViewLoadFirstScreenMsgList", args("peer_id", (int) peer));
        // Events 1 and 2 came from the first opening; waiting for the 4th means this reload has
        // finished.
        event("imChatViewLoadFirstScreenMsgList", 4);
        call("imChatViewLoadHistoryMsgList", args("peer_id", (int) peer));
        assertEquals(5, event("imChatViewLoadHistoryMsgList", 2).getJSONObject("data").getJSONArray("msgs").size());

        ImService.send(peer, uid, 1, "{\"text\":\"new\"}", 0, null);
        call("imChatViewLoadNewMsgList", args("peer_id", (int) peer));
        JSONArray fresh = event("imChatViewLoadNewMsgList", 1).getJSONObject("data").getJSONArray("msgs");
        assertEquals(1, fresh.size());
        assertEquals("{\"text\":\"new\"}", fresh.getJSONObject(0).getString("content"));
        // The contact shows the newest message.
        long newest = fresh.getJSONObject(0).getLongValue("msgid");
        assertEquals(newest, await(() -> {
            ChatContact contact = ChatDatabase.INSTANCE.getContact(peer);
            return contact != null && contact.getLast_msgid() == newest ? newest : null;
        }).longValue());
        // Stored once each: 25 + 1 rows.
        assertEquals(26, await(() -> ChatDatabase.INSTANCE.loadFirstMessages(100, peer).size() == 26 ? 26 : null).intValue());
    }

    @Test
    public void contactsFetchUserInfoUpdateAndDelete() {
        ImService.send(peer, uid, 1, "{\"text\":\"a\"}", 0, null);
        ImService.send(peer + 1, uid, 1, "{\"text\":\"b\"}", 0, null);
        call("imContactListFetchNext", null);
        // Skips the first event of this name; the second holds the fetched page.
        JSONArray contacts = event("imContactListFetchNext", 1 + 1).getJSONObject("data").getJSONArray("contacts");
        assertEquals(2, contacts.size());
        // Newest first, with the last message parsed back.
        assertEquals(peer + 1, contacts.getJSONObject(0).getLongValue("peer_id"));
        assertEquals("{\"text\":\"b\"}", contacts.getJSONObject(0).getJSONObject("last_msg").getString("content"));
        await(() -> ChatDatabase.INSTANCE.loadContacts().size() == 2);

        call("imContactListUploadUserInfo", args("peer_id", (int) peer, "user_info", "{\"nick\":\"Al\"}"));
        assertEquals("{\"nick\":\"Al\"}", await(() -> ChatDatabase.INSTANCE.getContact(peer).getContact_user()));

        call("imContactListDeleteContact", args("peer_id", (int) peer));
        // Waits until the local contact is gone, then checks that the server marked it deleted.
        await(() -> ChatDatabase.INSTANCE.getContact(peer) == null);
        assertEquals(1, ImService.CONTACTS.get(uid).get(peer).del_status);
        assertNotNull(ChatDatabase.INSTANCE.getContact(peer + 1));

        // The next fetch takes the deleted contact's newer version once and ends: stored list, page, stored list.
        call("imContactListFetchNext", null);
        assertEquals(1, event("imContactListFetchNext", 6).getJSONObject("data").getJSONArray("contacts").size());
        // Idles so that any extra event would arrive; the count must stay at 6, showing the fetch
        // stopped.
        Dart.idle(500);
        assertEquals(6, events.stream().filter(e -> "imContactListFetchNext".equals(e.get("method"))).count());
    }

    @Test
    public void updateMessageRewritesTheStoredContent() {
        ImService.Message m = ImService.send(peer, uid, 1, "{\"text\":\"old\"}", 0, null);
        openChat();
        call("imChatViewLoadFirstScreenMsgList", args("peer_id", (int) peer));
        // Waits until the first screen has stored the message locally, so the update has a row to
        // change.
        await(() -> ChatDatabase.INSTANCE.queryMessageBySeq(peer, 0, m.msgid));
        call("imChatViewUpdateMsg", args("peer_id", (int) peer, "msg_id", (int) m.msgid, "content", args("text", "edited")));
        assertEquals("{\"text\":\"edited\"}", await(() -> {
            String c = ChatDatabase.INSTANCE.queryMessageBySeq(peer, 0, m.msgid).getContent();
            return c.contains("edited") ? c : null;
        }));
        // The edit changed the existing row rather than adding one.
        assertEquals(1, ChatDatabase.INSTANCE.loadFirstMessages(10, peer).size());
    }

    @Test
    public void aFailedContactsFetchIsHandledAndTheAppGoesOn() {
        // An error that reaches the main thread unhandled goes to its uncaught handler, which
        // ends the app on a device.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread main = Thread.currentThread();
        // The previous handler is saved and put back in finally so later tests run with it.
        Thread.UncaughtExceptionHandler old = main.getUncaughtExceptionHandler();
        main.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            // Clearing first makes the following contacts fetch run without an initialised SDK, so
            // it fails.
            call("imSDKClear", null);
            call("imContactListFetchNext", null);
            Dart.idle(300);
        } finally {
            main.setUncaughtExceptionHandler(old);
        }
        // An empty list shows that the failure was handled and nothing reached the main thread's
        // handler.
        assertEquals(List.of(), uncaught);
    }

    @Test(expected = NullPointerException.class)
    public void clearClosesTheDatabase() {
        call("imSDKClear", null);
        // With the database closed by imSDKClear, getSession throws NullPointerException, which
        // the test expects.
        ChatDatabase2.getSession();
    }
}
