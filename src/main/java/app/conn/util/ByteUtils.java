/*
 * Static helpers shared by the long-link code: clocks, future cancellation, argument checks, UTF-8
 * conversion, random and hashed strings, JSON body parsing, client ids and a network check. The
 * parsing helpers never throw on bad input. They log and return, so callers see nothing rather
 * than an exception. The only shared state is one Random and a process-wide counter behind client
 * ids.
 */
package app.conn.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import app.conn.message.ConnMessage;
import app.protocol.constants.ResCodes;
import app.velterel.VelteRelCallback;
import app.velterel.VelteRelParser;

/**
 * Small helpers of the long link (ByteUtils under several packages). Only the members called so far.
 */
public final class ByteUtils {
    private static final Random RANDOM = new Random();
    /**
     * Counts up for every client id in the process, whatever the uid, so two ids made in the same
     * millisecond still differ.
     */
    private static final AtomicInteger CLIENT_SEQ = new AtomicInteger(0);

    private ByteUtils() {
    }

    /** Monotonic milliseconds since boot. */
    public static long now() {
        // Unlike currentTimeMillis, this clock does not jump when the wall clock is changed, so it
        // suits measuring intervals.
        return SystemClock.elapsedRealtime();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Cancels a task that has not finished; null is ignored. */
    public static void cancel(Future<?> future) {
        if (future != null && !future.isDone()) {
            // Passing true interrupts the task if it is already running; a future that is finished
            // or already cancelled reports isDone and is left alone.
            future.cancel(true);
        }
    }

    public static void checkArgument(boolean state) {
        if (!state) {
            throw new IllegalArgumentException();
        }
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /** A message succeeded when its result code is 0. */
    public static boolean isSuccess(ConnMessage msg) {
        // A null message counts as a failure.
        return msg != null && ResCodes.SUCCESS.equals(msg.code);
    }

    /**
     * Null maps to empty text rather than null, and toBytes does the same in the other direction.
     */
    public static String bytesToString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /** n random letters a-z. */
    public static String randomString(int length) {
        // A length of zero gives the empty string; a negative length makes the StringBuilder
        // constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Example: nextInt(26) returning 3 appends 'a' + 3, which is 'd'.
            sb.append((char) ('a' + RANDOM.nextInt(26)));
        }
        return sb.toString();
    }

    /** Lower-case md5 hex of the UTF-8 text. */
    public static String hash(String text) {
        try {
            // Null text is hashed as the empty byte array; an MD5 digest is always 16 bytes, so
            // the result is always 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(toBytes(text));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff formats the byte as unsigned, so byte -1 becomes ff rather
                // than a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null items are passed on as they are; a null collection does nothing. */
    public static <T> void forEach(Collection<T> items, Consumer<T> action) {
        if (items == null) {
            return;
        }
        for (T item : items) {
            action.accept(item);
        }
    }

    /** Hands the body to the consumer when it is a JSON object; anything else is only logged. */
    public static void parseJson(byte[] body, Consumer<JSONObject> consumer) {
        // A null or empty body is skipped without calling the consumer.
        if (isEmpty(body)) {
            return;
        }
        try {
            // The consumer runs inside the try, so an exception it throws is also caught and
            // logged as a parse failure.
            consumer.accept(new JSONObject(bytesToString(body)));
        } catch (Exception e) {
            ConnLog.error("ByteUtils", "parse json failed: " + bytesToString(body), e);
        }
    }

    /**
     * A body holds nodes as {"bus_buf": node|[node,...]}, a bare array of nodes, or one bare node.
     */
    public static void parseNodes(byte[] body, final NodeParseListener listener) {
        if (isEmpty(body)) {
            return;
        }
        // Trimmed first so leading whitespace cannot hide the opening bracket.
        String text = bytesToString(body).trim();
        try {
            // A bare array is wrapped under bus_buf, so VelteRelParser sees the same shape as the
            // wrapped form; any other text is parsed as an object as it stands.
            JSONObject json = text.startsWith("[")
                    ? new JSONObject().put("bus_buf", new JSONArray(text)) : new JSONObject(text);
            VelteRelParser.parse(json, new VelteRelCallback() {
                @Override
                public void onObject(JSONObject obj) {
                    listener.onParsed(obj);
                }

                @Override
                public void onError(String message) {
                    // Errors reported by the parser are only logged and never reach the listener.
                    ConnLog.warn("ByteUtils", message);
                }
            });
        } catch (Exception e) {
            ConnLog.error("ByteUtils", "parse nodes failed: " + text, e);
        }
    }

    /** A client id unique within this process for the given uid. */
    public static String toClientId(long uid) {
        // Example: uid 42 with counter value 5 gives 42_<current millis>_5; the counter, not the
        // clock, keeps the ids apart.
        return uid + "_" + currentTimeMillis() + "_" + CLIENT_SEQ.incrementAndGet();
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        // Returns false when there is no context, no connectivity service, or no active network
        // that is connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Receives each node object that parseNodes extracts from a body.
     */
    public interface NodeParseListener {
        void onParsed(JSONObject node);
    }
}
