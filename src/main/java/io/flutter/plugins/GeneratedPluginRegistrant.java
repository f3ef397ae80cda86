/*
 * Attaches a fixed list of plugins to one engine: registerWith makes a fresh instance of each
 * plugin and adds it to the engine's plugin registry. The class holds no state and only exposes
 * that static method.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with an engine. Flutter's tooling normally generates this
 * file; the engine calls it when it is created.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    /**
     * Each call builds new plugin objects, so a second engine gets its own instances rather than
     * sharing them. The add calls run in the order written, which is the order the plugins are
     * attached. A plugin whose constructor throws stops every plugin listed after it.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new app.locale.plugin.CountryCodesPlugin());
        flutterEngine.getPlugins().add(new app.serviceinfo.plugin.ServiceInfoPlugin());
        flutterEngine.getPlugins().add(new p.log.plugin.LogPlugin());
        flutterEngine.getPlugins().add(new log.uploader.LogUploaderPlugin());
        flutterEngine.getPlugins().add(new app.security.SecurityToolPlugin());
        flutterEngine.getPlugins().add(new inke.uploader.UploaderPlugin());
        flutterEngine.getPlugins().add(new network.bridge.NetworkPlugin());
        flutterEngine.getPlugins().add(new app.atom.flutter.AtomFlutterPlugin());
        flutterEngine.getPlugins().add(new p.env.plugin.EnvPlugin());
        flutterEngine.getPlugins().add(new p.analytics.plugin.AnalyticsPlugin());
        flutterEngine.getPlugins().add(new app.analytics.flutter.AnalyticsFlutterPlugin());
        flutterEngine.getPlugins().add(new app.comm.plugin.CommPlugin());
        flutterEngine.getPlugins().add(new luban.launcher.LubanLauncherPlugin());
        flutterEngine.getPlugins().add(new app.push.uploader.PushPlugin());
        flutterEngine.getPlugins().add(new app.fcm.flutter.FcmFlutterPlugin());
        flutterEngine.getPlugins().add(new app.appsflyer.plugin.AppsFlyerPlugin());
        flutterEngine.getPlugins().add(new app.finance.core.CorePlugin());
        flutterEngine.getPlugins().add(new app.finance.google.GoogleFinancePlugin());
        flutterEngine.getPlugins().add(new app.im.ImPlugin());
    }
}
