/*
 * Plays the Dart end of the Flutter channels in JVM tests. startApp launches the manifest's
 * launcher activity under Robolectric and returns its engine's DartExecutor. call and listen reach
 * the app's handlers through that executor. Waiting is done by idle, which alternates stepping
 * Robolectric's main looper with real sleeps. This lets both looper-posted work and background
 * threads progress. fromJson and toJson convert between JSON text and the values the channel codec
 * carries.
 */
package com.ralmevia.looknow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/** Acts as the Dart side for the start runner and the tests: starts the app, calls its channels. */
public final class Dart {
    private Dart() {
    }

    /** One reply to a method call. kind: success, error, notImplemented or noHandler. */
    public static final class Reply {
        /**
         * Every callback writes kind last. Once the polling loop sees kind non-null, the volatile
         * write guarantees the other fields are visible.
         */
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile Object details;

        @Override
        public String toString() {
            // Formats replies as the runner prints them and the assertions compare them. A success
            // with true gives "success true", and one with the String DE gives success "DE",
            // quoted as JSON.
            switch (kind) {
                case "success":
                    return "success " + toJson(value);
                case "error":
                    return "error " + code + " " + message + " " + toJson(details);
                case "noHandler":
                    // noHandler prints as notImplemented, with a note that nothing is registered
                    // on the channel.
                    return "notImplemented (no handler on this channel)";
                default:
                    // notImplemented and "no reply" print as the bare kind.
                    return kind;
            }
        }
    }

    /** Starts the launcher activity of the manifest, as a tap on the app's icon does. */
    public static DartExecutor startApp() throws ClassNotFoundException, java.io.IOException {
        // StandInServer is started first, so it is up before the activity starts.
        standin.server.StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the launcher intent from the manifest. Its component names
        // the activity class, which is loaded by name.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Robolectric's setup drives the activity through create, start and resume. The launcher
        // activity must be a FlutterActivity, or this cast throws.
        FlutterActivity started = (FlutterActivity) Robolectric.buildActivity(activity, launch).setup().get();
        // One looper step, so work posted during startup runs before the executor is handed out.
        idle(0);
        return started.getFlutterEngine().getDartExecutor();
    }

    /** Listens on an event channel as Dart does; the list collects each event and "error CODE". */
    public static List<Object> listen(DartExecutor dart, String channel) {
        // A list that is safe for the app to add to while the test reads it.
        List<Object> events = new CopyOnWriteArrayList<>();
        // The listen result is ignored, so a channel with no handler simply leaves the list empty.
        dart.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Errors are kept inline as "error CODE" strings, in order among the events.
                events.add("error " + errorCode);
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }

    /** Calls a method as Dart does and waits (running the main looper) up to timeoutMs for its reply. */
    public static Reply call(DartExecutor dart, String channel, String method, Object arguments, long timeoutMs) {
        Reply reply = new Reply();
        boolean handled = dart.callMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.value = result;
                reply.kind = "success";
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.code = errorCode;
                reply.message = errorMessage;
                reply.details = errorDetails;
                reply.kind = "error";
            }

            @Override
            public void notImplemented() {
                reply.kind = "notImplemented";
            }
        });
        // Without a handler, callMethod returns false and no callback will ever come. Setting kind
        // at once keeps the loop below from waiting.
        if (!handled) {
            reply.kind = "noHandler";
        }
        // Idles in 20 ms steps until a callback sets kind or timeoutMs of wall time passes. The
        // default 20 000 gives up after about 20 s.
        long end = System.currentTimeMillis() + timeoutMs;
        while (reply.kind == null && System.currentTimeMillis() < end) {
            idle(20);
        }
        if (reply.kind == null) {
            // An unanswered call gets kind "no reply" rather than null, so toString and the
            // callers can show it.
            reply.kind = "no reply";
        }
        return reply;
    }

    public static Reply call(DartExecutor dart, String channel, String method, Object arguments) {
        return call(dart, channel, method, arguments, 20_000);
    }

    /**
     * Lets the app run for ms milliseconds of real time, keeping the main looper's clock in step.
     * Each step also posts an empty message, as a live UI thread's frames do, so idle handlers run.
     */
    public static void idle(long ms) {
        // The do-while makes at least one step even for ms 0.
        long end = System.currentTimeMillis() + ms;
        do {
            new Handler(Looper.getMainLooper()).post(() -> { });
            // Advances the looper clock by 10 ms and runs whatever is due. This matches the 10 ms
            // sleep below, so looper time keeps pace with wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // With ms 0 there is no sleep, just a single looper step. startApp and the tests use
            // this to flush posted work.
            if (ms > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns early, so the caller still sees the
                    // interrupt.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    /** JSON text to the values Dart's standard codec delivers (Integer when it fits, else Long). */
    public static Object fromJson(String json) {
        return toCodec(JsonParser.parseString(json));
    }

    /**
     * Converts recursively: JSON objects become LinkedHashMaps, keeping key order, and arrays
     * become ArrayLists.
     */
    private static Object toCodec(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(item -> list.add(toCodec(item)));
            return list;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toCodec(e.getValue())));
            return map;
        }
        if (element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        if (element.getAsJsonPrimitive().isString()) {
            return element.getAsString();
        }
        String number = element.getAsString();
        // Numbers are told apart by their text. Any '.', 'e' or 'E' makes a Double, so "1.0" gives
        // 1.0 and "1e3" gives 1000.0.
        if (number.contains(".") || number.contains("e") || number.contains("E")) {
            return element.getAsDouble();
        }
        long value = element.getAsLong();
        // Integer when the value survives a round trip through int, otherwise Long. So 7 gives
        // Integer 7 and 3000000000 gives a Long.
        return value == (int) value ? (Object) (int) value : (Object) value;
    }

    public static String toJson(Object value) {
        // Null map values are written out, and HTML escaping is off, so characters like < and =
        // print as themselves.
        return new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(value);
    }
}
