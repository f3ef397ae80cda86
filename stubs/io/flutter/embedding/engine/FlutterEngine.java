// Stand-in for the Flutter embedding (the host): the engine. Like the real one it registers the
// app's plugins through io.flutter.plugins.GeneratedPluginRegistrant, found by reflection.
package io.flutter.embedding.engine;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.plugins = new PluginRegistry(this.context, this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, this);
        } catch (ClassNotFoundException e) {
            // No registrant: the app has no plugins.
        } catch (InvocationTargetException e) {
            // A failing registrant throws here, where Flutter's engine logs the error and goes on
            // without those plugins.
            throw new IllegalStateException("Plugin registration failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches every plugin, as the real engine does when it is destroyed. */
    public void destroy() {
        plugins.removeAll();
    }

    Context getContext() {
        return context;
    }
}
