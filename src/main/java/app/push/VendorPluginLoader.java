/*
 * Finds VendorPushPlugin implementations with ServiceLoader once, when the lazily created
 * singleton is first requested, and keeps them in a list.
 */
package app.push;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import p.a.e.e.log.PushLog;

import tech.fenmeria.comm.protocol.VendorPushPlugin;

public class VendorPluginLoader {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance, so at most one loader, and one plugin scan, is created.
     */
    private static volatile VendorPluginLoader instance;

    private final List<VendorPushPlugin> plugins;

    private VendorPluginLoader() {
        plugins = new ArrayList<>();
        loadPlugins();
    }

    public static VendorPluginLoader getInstance() {
        if (instance == null) {
            synchronized (VendorPluginLoader.class) {
                if (instance == null) {
                    instance = new VendorPluginLoader();
                }
            }
        }
        return instance;
    }

    private void loadPlugins() {
        plugins.clear();
        ServiceLoader<VendorPushPlugin> loader = ServiceLoader.load(VendorPushPlugin.class);
        for (VendorPushPlugin plugin : loader) {
            PushLog.logInfo("LubanComm-PushPlugin", String.format("成功加载推送扩展插件：%s", plugin.name()));
            plugins.add(plugin);
        }
        if (plugins.isEmpty()) {
            PushLog.logInfo("LubanComm-PushPlugin", "未观察到有推送拓展插件集成! 只能使用长链接推送能力");
        }
    }

    /**
     * Returns the internal list itself, which is empty when no provider is registered.
     */
    public List<VendorPushPlugin> getPlugins() {
        return plugins;
    }
}
