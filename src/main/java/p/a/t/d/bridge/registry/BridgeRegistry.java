/*
 * Process-wide lookup from a bridge type name to its BridgeHandler. The map is built lazily on the
 * first non-null lookup by loading every BridgeHandler provider through ServiceLoader and keying
 * each one by its getName. Later lookups read that map without taking the lock.
 */
package p.a.t.d.bridge.registry;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import app.log.Logger;
import p.a.t.d.bridge.BridgeHandler;

public class BridgeRegistry {
    private static final BridgeRegistry INSTANCE = new BridgeRegistry();
    private Map<String, BridgeHandler> handlers;

    private BridgeRegistry() {}

    public static BridgeRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null for a null name, or for a name that no loaded handler reports.
     */
    public BridgeHandler getHandler(String name) {
        if (name == null) {
            return null;
        }
        // 如果handlers已经加载，直接从map中获取
        if (handlers != null) {
            return handlers.get(name);
        }
        // 双重检查锁定，确保handlers只被加载一次
        synchronized (this) {
            if (handlers != null) {
                return handlers.get(name);
            }

            // 使用ServiceLoader加载所有BridgeHandler实现
            ServiceLoader<BridgeHandler> serviceLoader = ServiceLoader.load(BridgeHandler.class);
            Map<String, BridgeHandler> tempHandlers = new ConcurrentHashMap<>();

            if (serviceLoader != null) {
                for (BridgeHandler handler : serviceLoader) {
                    if (handler != null) {
                        String handlerName = handler.getName();
                        Logger.debug("BridgeInterceptor", String.format("load call bridge interceptor: %s", handlerName));
                        // If two providers report the same name, the one iterated later replaces
                        // the earlier one.
                        tempHandlers.put(handlerName, handler);
                    }
                }
            }
            // Once set, the map is never reloaded, so providers that become available later are
            // not picked up.
            handlers = tempHandlers;
        }
        return handlers.get(name);
    }
}
