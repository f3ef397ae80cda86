/*
 * Drives the app from the console. run boots it through Dart.startApp and installs a Dart-side
 * handler that prints every call the app makes toward Dart. It then reads stdin line by line,
 * sends each command to Dart.idle, listen or Dart.call, and prints the result. Every line of
 * output goes through the synchronized print, so lines from the loop, the handler and the event
 * sinks never interleave. Once input ends, a last 200 ms idle lets pending work and output finish.
 */
package com.ralmevia.looknow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

/**
 * The start runner behind ./run: starts the app under Robolectric, then reads the Dart side's calls
 * from standard input, one a line, and prints what comes back:
 *   CHANNEL METHOD [JSON-ARGUMENTS]   calls a method-channel handler
 *   listen CHANNEL [JSON-ARGUMENTS]   listens on an event channel; events print as they come
 *   wait SECONDS                      lets the app run
 * Calls from the app to Dart print as they come. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * Synchronized and flushed, so each line appears whole and at once, even when a sink or the
     * app's own call prints while the read loop is printing.
     */
    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    @Test
    public void run() throws Exception {
        DartExecutor dart = Dart.startApp();
        dart.setDartSide((channel, method, arguments, callback) -> {
            print("app calls " + channel + " " + method + " " + Dart.toJson(arguments));
            // A call that expects a reply gets success(null), so the app side is not left waiting.
            // A null callback means no reply is wanted.
            if (callback != null) {
                callback.success(null);
            }
        });
        print("started; type CHANNEL METHOD [JSON], listen CHANNEL [JSON] or wait SECONDS");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The line is split into at most three parts, so the JSON argument keeps its inner
            // spaces. For example, 'inke_atom setExtra {"name": "ab"}' yields the channel, the
            // method and the whole JSON text.
            String[] parts = line.split("\\s+", 3);
            // A missing SECONDS or CHANNEL throws ArrayIndexOutOfBoundsException, and bad numbers
            // or JSON also throw. All of these are RuntimeExceptions, so the catch prints them
            // with a "?" prefix and the loop goes on.
            try {
                if (parts[0].equals("wait")) {
                    // Seconds may be fractional: "wait 1.5" idles 1500 ms.
                    Dart.idle((long) (Double.parseDouble(parts[1]) * 1000));
                } else if (parts[0].equals("listen")) {
                    listen(dart, parts[1], parts.length > 2 ? Dart.fromJson(parts[2]) : null);
                } else if (parts.length < 2) {
                    print("? expected CHANNEL METHOD [JSON-ARGUMENTS]");
                } else {
                    Object arguments = parts.length > 2 ? Dart.fromJson(parts[2]) : null;
                    print(Dart.call(dart, parts[0], parts[1], arguments).toString());
                }
            } catch (RuntimeException e) {
                print("? " + e);
            }
        }
        Dart.idle(200);
    }

    /**
     * Registers a sink that prints each event, error and end of stream on the channel.
     * dart.listen's result says whether any stream handler took the listen, and that is printed
     * last.
     */
    private static void listen(DartExecutor dart, String channel, Object arguments) {
        boolean handled = dart.listen(channel, arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                print("event " + channel + " " + Dart.toJson(event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                print("event " + channel + " error " + errorCode + " " + errorMessage + " "
                        + Dart.toJson(errorDetails));
            }

            @Override
            public void endOfStream() {
                print("event " + channel + " end");
            }
        });
        print(handled ? "listening on " + channel : "no stream handler on " + channel);
    }
}
