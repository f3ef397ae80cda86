// Stand-in for the IM server (part of StandInServer), at the URLs service info gives for the keys
// MESSAGE_SEND, MESSAGE_FIRST_SCREEN_LIST, MESSAGE_NEW_LIST, MESSAGE_HISTORY_LIST,
// MESSAGE_READ_REPORT, MESSAGE_CONTACT_LIST and MESSAGE_CONTACT_DEL. It keeps every message sent
// (by the app, or by another user through send()) with a growing msgid and version_id, and each
// user's contacts (one per peer, bumped to a new version_id on every change). The caller is the
// "uid" query parameter; messages and contacts are answered from that user's side.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ImService implements StandInServer.Service {
    private static final int PAGE = 20;

    /** One stored message. */
    public static final class Message {
        public long msgid;
        public long version_id;
        public long from;
        public long to;
        public int type;
        public String content;
        public long seq_id;
        public long create_time;
        public String extra;
        public boolean read;
    }

    /** One user's contact with a peer. */
    public static final class Contact {
        public long peer_id;
        public long version_id;
        public long create_time;
        public long update_time;
        public long last_msgid;
        public String last_msg;
        public int unread_count;
        public int del_status;
    }

    private static final Object LOCK = new Object();
    private static long nextId = 1000;
    /** Every message, oldest first. */
    public static final List<Message> MESSAGES = new ArrayList<>();
    /** Contacts by owner uid, then peer id. */
    public static final Map<Long, Map<Long, Contact>> CONTACTS = new HashMap<>();
    /** Every request body received, oldest first, with its key in "path" and its uid in "uid". */
    public static final List<JsonObject> REQUESTS = new ArrayList<>();

    private static final Gson GSON = new Gson();

    @Override
    public String path() {
        return "/MESSAGE_";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(1);
        String text = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String uidText = query(exchange.getRequestURI().getRawQuery()).get("uid");
        if (uidText == null || uidText.isEmpty() || Long.parseLong(uidText) <= 0) {
            StandInServer.reply(exchange, 200, "{\"dm_error\":401,\"error_msg\":\"no uid\"}");
            return;
        }
        long uid = Long.parseLong(uidText);
        JsonObject logged = body.deepCopy();
        logged.addProperty("path", key);
        logged.addProperty("uid", uid);
        synchronized (LOCK) {
            REQUESTS.add(logged);
        }
        Object data;
        synchronized (LOCK) {
            data = answer(key, uid, body);
        }
        if (data == null) {
            StandInServer.reply(exchange, 404, "{\"dm_error\":404,\"error_msg\":\"unknown " + key + "\"}");
            return;
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("dm_error", 0);
        envelope.put("error_msg", "");
        envelope.put("data", data);
        StandInServer.reply(exchange, 200, GSON.toJson(envelope));
    }

    private static Object answer(String key, long uid, JsonObject body) {
        long peer = body.has("peer_id") ? body.get("peer_id").getAsLong() : 0;
        switch (key) {
            case "MESSAGE_SEND": {
                String content = body.has("content") ? GSON.toJson(body.get("content")) : null;
                int type = body.has("type") ? body.get("type").getAsInt() : 0;
                long seq = body.has("seq_id") ? body.get("seq_id").getAsLong() : 0;
                String extra = body.has("extra") ? GSON.toJson(body.get("extra")) : null;
                if (peer <= 0 || peer == uid) {
                    Map<String, Object> rejected = new LinkedHashMap<>();
                    rejected.put("seq_id", seq);
                    rejected.put("peer_id", peer);
                    rejected.put("is_sender", true);
                    rejected.put("status", 5);
                    rejected.put("msg_error", "invalid peer");
                    return rejected;
                }
                return view(send(uid, peer, type, content, seq, extra), uid);
            }
            case "MESSAGE_FIRST_SCREEN_LIST": {
                List<Message> all = conversation(uid, peer);
                List<Message> page = new ArrayList<>(all.subList(Math.max(0, all.size() - PAGE), all.size()));
                return page(page, uid);
            }
            case "MESSAGE_NEW_LIST": {
                long version = body.has("version_id") ? body.get("version_id").getAsLong() : 0;
                List<Message> page = new ArrayList<>();
                for (Message m : conversation(uid, peer)) {
                    if (m.version_id > version) {
                        page.add(m);
                    }
                }
                return page(page, uid);
            }
            case "MESSAGE_HISTORY_LIST": {
                long before = body.has("msg_id") ? body.get("msg_id").getAsLong() : 0;
                List<Message> older = new ArrayList<>();
                for (Message m : conversation(uid, peer)) {
                    if (before <= 0 || m.msgid < before) {
                        older.add(m);
                    }
                }
                return page(new ArrayList<>(older.subList(Math.max(0, older.size() - PAGE), older.size())), uid);
            }
            case "MESSAGE_READ_REPORT": {
                long upTo = body.has("msg_id") ? body.get("msg_id").getAsLong() : 0;
                for (Message m : conversation(uid, peer)) {
                    if (m.to == uid && m.msgid <= upTo) {
                        m.read = true;
                    }
                }
                Contact c = contacts(uid).get(peer);
                if (c != null && c.unread_count != 0) {
                    c.unread_count = 0;
                    c.version_id = ++nextId;
                }
                return new HashMap<>();
            }
            case "MESSAGE_CONTACT_LIST": {
                long version = body.has("version_id") ? body.get("version_id").getAsLong() : 0;
                List<Contact> newer = new ArrayList<>();
                for (Contact c : contacts(uid).values()) {
                    if (c.version_id > version) {
                        newer.add(c);
                    }
                }
                newer.sort(Comparator.comparingLong(c -> c.version_id));
                List<Map<String, Object>> page = new ArrayList<>();
                long next = version;
                for (Contact c : newer.subList(0, Math.min(PAGE, newer.size()))) {
                    page.add(view(c));
                    next = c.version_id;
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("next_update_time", System.currentTimeMillis());
                data.put("next_version_id", next);
                data.put("contacts", page);
                return data;
            }
            case "MESSAGE_CONTACT_DEL": {
                Contact c = contacts(uid).get(peer);
                if (c != null) {
                    c.del_status = 1;
                    c.version_id = ++nextId;
                }
                return new HashMap<>();
            }
            default:
                return null;
        }
    }

    /** Stores a message from one user to another (as MESSAGE_SEND does) and updates both contacts. */
    public static Message send(long from, long to, int type, String content, long seq, String extra) {
        synchronized (LOCK) {
            Message m = new Message();
            m.msgid = ++nextId;
            m.version_id = ++nextId;
            m.from = from;
            m.to = to;
            m.type = type;
            m.content = content;
            m.seq_id = seq;
            m.extra = extra;
            m.create_time = System.currentTimeMillis();
            MESSAGES.add(m);
            touch(from, to, m, false);
            touch(to, from, m, true);
            return m;
        }
    }

    private static void touch(long owner, long peer, Message m, boolean unread) {
        Contact c = contacts(owner).computeIfAbsent(peer, p -> {
            Contact created = new Contact();
            created.peer_id = p;
            created.create_time = m.create_time;
            return created;
        });
        c.del_status = 0;
        c.last_msgid = m.msgid;
        c.last_msg = GSON.toJson(view(m, owner));
        c.update_time = m.create_time;
        c.unread_count += unread ? 1 : 0;
        c.version_id = ++nextId;
    }

    private static Map<Long, Contact> contacts(long owner) {
        return CONTACTS.computeIfAbsent(owner, o -> new LinkedHashMap<>());
    }

    private static List<Message> conversation(long uid, long peer) {
        List<Message> list = new ArrayList<>();
        for (Message m : MESSAGES) {
            if ((m.from == uid && m.to == peer) || (m.from == peer && m.to == uid)) {
                list.add(m);
            }
        }
        return list;
    }

    private static Map<String, Object> page(List<Message> messages, long uid) {
        List<Map<String, Object>> msgs = new ArrayList<>();
        long next = 0;
        for (Message m : messages) {
            msgs.add(view(m, uid));
            next = next == 0 ? m.msgid : Math.min(next, m.msgid);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("next_msgid", next);
        data.put("msgs", msgs);
        return data;
    }

    /** The message as the user uid sees it: peer_id is the other side. */
    private static Map<String, Object> view(Message m, long uid) {
        Map<String, Object> v = new LinkedHashMap<>();
        boolean mine = m.from == uid;
        v.put("create_time", m.create_time);
        v.put("update_time", m.create_time);
        v.put("msgid", m.msgid);
        v.put("content", m.content);
        v.put("status", 0);
        v.put("type", m.type);
        v.put("has_read", mine || m.read ? 1 : 0);
        v.put("is_sender", mine);
        v.put("seq_id", m.seq_id);
        v.put("delete_flag", 0);
        v.put("peer_id", mine ? m.to : m.from);
        v.put("version_id", m.version_id);
        v.put("sort_key", m.msgid);
        v.put("extra", m.extra);
        v.put("owner_id", 0);
        return v;
    }

    private static Map<String, Object> view(Contact c) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("peer_id", c.peer_id);
        v.put("create_time", c.create_time);
        v.put("update_time", c.update_time);
        v.put("last_msgid", c.last_msgid);
        v.put("last_msg", c.last_msg);
        v.put("contact_user", null);
        v.put("unread_count", c.unread_count);
        v.put("contact_type", 0);
        v.put("status", "0");
        v.put("top_weight", 0);
        v.put("local_update_time", c.update_time);
        v.put("delete_flag", 0);
        v.put("version_id", c.version_id);
        v.put("unread_gift_count", 0);
        v.put("sort_key", c.update_time);
        v.put("stick", 0);
        v.put("extra", null);
        v.put("del_status", c.del_status);
        return v;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
