// Stand-in for the Flutter embedding (the host): the link between the app's channels and the Dart
// side. Channels register their handlers here by name; io.flutter.embedding.engine.dart.DartExecutor
// is the one implementation and plays the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from the app to Dart (MethodChannel.invokeMethod). */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
