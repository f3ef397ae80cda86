// Stand-in for the Flutter embedding (the host): the engine's messenger, which here also plays the
// Dart side. The start runner and the tests call the app's channels through callMethod/listen, and
// set a DartSide to receive the app's calls to Dart. A handler's uncaught RuntimeException becomes
// an "error" reply, and values the standard codec cannot carry are rejected, as in the real engine.
package io.flutter.embedding.engine.dart;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardCodec;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side's handler of calls from the app. */
    public interface DartSide {
        void onInvoke(String channel, String method, Object arguments, MethodChannel.Result callback);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private volatile DartSide dartSide;

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        DartSide side = dartSide;
        if (side != null) {
            side.onInvoke(channel, method, arguments, callback);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    public void setDartSide(DartSide side) {
        dartSide = side;
    }

    /** Dart calls a method; false when nothing handles the channel. */
    public boolean callMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        MethodChannel.Result checked = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                StandardCodec.check(result);
                reply.success(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                StandardCodec.check(errorDetails);
                reply.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                reply.notImplemented();
            }
        };
        try {
            handler.onMethodCall(new MethodCall(method, arguments), checked);
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            reply.error("error", e.getMessage(), trace.toString());
        }
        return true;
    }

    /** Dart listens on an event channel; false when nothing handles the channel. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        EventChannel.EventSink checked = new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                StandardCodec.check(event);
                events.success(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                StandardCodec.check(errorDetails);
                events.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void endOfStream() {
                events.endOfStream();
            }
        };
        try {
            handler.onListen(arguments, checked);
        } catch (RuntimeException e) {
            events.error("error", e.getMessage(), null);
        }
        return true;
    }

    /** Dart stops listening; false when nothing handles the channel. */
    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onCancel(arguments);
        return true;
    }
}
