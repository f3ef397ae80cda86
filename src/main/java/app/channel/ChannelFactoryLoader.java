/*
 * Finds transport factories with the Java ServiceLoader, wraps each in a ChannelBuilder keyed by
 * the factory's type string, and caches the map in a static field. Reads use the cached map
 * without locking. Only a missing or empty cache triggers a load, done under the class lock with a
 * second check. An empty result is returned but not cached, so the next call scans again.
 */
package app.channel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import app.log.Logger;

import tech.fenmeria.comm.conn.channel.factory.AHChannelFactory;

public class ChannelFactoryLoader {

  /**
   * Either null or a non-empty unmodifiable map; it is only assigned inside the class lock.
   */
  private static Map<String, ChannelBuilder>
      channelFactories;

  private ChannelFactoryLoader() {
  }

  public static ChannelBuilder get(String type) {
    final Map<String, ChannelBuilder> factories = channelFactories;
    if (factories != null && !factories.isEmpty()) {
      return factories.get(type);
    }

    // Returns null when no factory reports the given type.
    return getAll().get(type);
  }

  public static Map<String, ChannelBuilder> getAll() {
    final Map<String, ChannelBuilder> factories = channelFactories;
    if (factories != null && !factories.isEmpty()) {
      return factories;
    }

    synchronized (ChannelFactoryLoader.class) {
      final Map<String, ChannelBuilder>
          last = channelFactories;
      if (last != null && !last.isEmpty()) {
        return last;
      }
      // 加载
      Map<String, ChannelBuilder> newFactories =
          loadFactories();

      if (!newFactories.isEmpty()) {
        newFactories =
            Collections.unmodifiableMap(newFactories);
        channelFactories = newFactories;
      }

      return newFactories;
    }
  }

  public static Set<String> names() {
    return getAll().keySet();
  }

  private static Map<String, ChannelBuilder> loadFactories() {
    final Map<String, ChannelBuilder> factories =
        new HashMap<>();

    final ServiceLoader<AHChannelFactory>
        serviceLoader =
        ServiceLoader.load(AHChannelFactory.class);

    // If two factories report the same type, the later one in iteration order replaces the earlier
    // one.
    for (AHChannelFactory f : serviceLoader) {
      if (f == null) {
        continue;
      }

      Logger.info(
          "InKeChannelFactoryLoader",
          String.format("load %s channel factory", f.getType()));

      factories.put(
          f.getType(), new ChannelBuilder(f));
    }

    return factories;
  }
}
