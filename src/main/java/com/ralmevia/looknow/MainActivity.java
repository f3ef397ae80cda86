/*
 * Shows the Flutter UI on the engine that MainApplication stores in FlutterEngineCache under
 * ENGINE_ID, rather than building a new one, and keeps that engine running when this activity is
 * destroyed.
 */
package com.ralmevia.looknow;

import android.content.Context;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class MainActivity extends FlutterActivity {

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        // 使用缓存的引擎
        return FlutterEngineCache.getInstance().get(MainApplication.ENGINE_ID);
    }

    @Override
    public boolean shouldDestroyEngineWithHost() {
        // 不销毁引擎
        return false;
    }
}
