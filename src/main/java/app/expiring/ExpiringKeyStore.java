/*
 * Persists string keys with a lifetime in an MMKV instance named per namespace and per process,
 * and deletes them through tasks on a shared scheduled executor. Every public call first opens the
 * store lazily. The first open also submits a sweep over all stored keys that drops unreadable
 * values and reschedules removal for the rest. Each value stores the write time in milliseconds
 * and the lifetime in seconds as "writeTime:seconds". Pending removals exist only in the executor,
 * so after a restart that sweep is what recreates them.
 */
package app.expiring;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.MMKVInitializer;
import app.util.ProcessUtil;

/**
 * 使用MMKV实现的带过期时间的key存储，当key过期后自动删除
 * 这种存储有以下特性：
 * 1. 非强一致的存储，仅保证在最终会清理干净本地过期的key，适用于不太严格的本地过期key存储场景
 * 2. 更新key的过期时间效果和重写put没区别
 * 3. 超过过期时间一段时间后，会被删除
 * 4. put某个key后，时间会刷新，过期时间会重新计算
 */
public class ExpiringKeyStore implements ExpiringStore<String> {
    /**
     * Process name cached once for all instances and appended to the MMKV id, so each process
     * opens its own store.
     */
    private static String cachedSuffix;
    /**
     * Volatile so the unlocked null check in ensureStoreOpen sees a store published by another
     * thread.
     */
    private volatile MMKV store;
    private final Context context;
    private final ScheduledExecutorService executor;
    private final String namespace;

    public ExpiringKeyStore(Context context, ScheduledExecutorService executor, String namespace) {
        Context appContext = context.getApplicationContext();
        // The application context is kept when one exists, otherwise the context passed in.
        this.context = (appContext != null) ? appContext : context;
        this.executor = executor;
        this.namespace = namespace;
    }

    public void remove(String key) {
        ensureStoreOpen();
        if (store != null && store.contains(key)) {
            store.removeValueForKey(key);
        }
    }

    @Override
    public void clear() {
        ensureStoreOpen();
        if (store != null) {
            store.clearAll();
        }
    }

    @SuppressLint("RestrictedApi")
    public void ensureStoreOpen() {
        if (store != null) {
            return;
        }
        // Double-checked locking: only the thread that actually creates the store sets
        // shouldPurge, so the sweep is submitted once per instance.
        boolean shouldPurge = false;
        synchronized (this) {
            if (store == null) {
                String processName = cachedSuffix;
                if (processName == null) {
                    processName = ProcessUtil.getCurrentProcessName(context);
                    cachedSuffix = processName;
                }
                MMKVInitializer.init(context);
                store = MMKV.mmkvWithID("lb-comm-aged-store-" + namespace + "-" + processName, 1);
                shouldPurge = true;
            }
        }

        // The sweep is submitted after the lock is released and runs on the executor, not the
        // calling thread.
        if (shouldPurge) {
            executor.submit(() -> purgeExpired(store));
        }
    }

    private void purgeExpired(MMKV s) {
        // 启动后清除过期的数据，
        String[] keys = s.allKeys();
        if (keys != null && keys.length > 0) {
            long now = System.currentTimeMillis();
            for (String key : keys) {
                if (key == null) {
                    continue;
                }

                // Empty or missing values cannot be parsed and are deleted right away.
                String v = s.decodeString(key);
                if (TextUtils.isEmpty(v)) {
                    s.removeValueForKey(key);
                    continue;
                }
                Entry entry = Entry.decode(key, v);
                if (entry == null) {
                    s.removeValueForKey(key);
                } else {
                    long triggerTime = entry.expireAt;
                    // Despite its name, expireAt holds the write time, so the key becomes
                    // removable at write time plus the lifetime.
                    long removeTime = triggerTime + entry.ttlSeconds * 1000;

                    // A write time in the future leads to a fresh full-lifetime timer. Otherwise
                    // the remaining time is rounded up to seconds: written at 10000 ms with 5 s,
                    // swept at 12500 ms, leaves 2500 ms, and (2500+999)/1000 = 3 s, so removal
                    // never comes early.
                    if (now < triggerTime) {
                        // 对于还未触发的key，重新设置一下到期时间
                        scheduleRemoval(key, entry.ttlSeconds);
                    } else if (now < removeTime) {
                        // 对于以及触发的key，设置下一段时间后执行删除
                        long delay = removeTime - now;
                        // 剩余毫秒数换算为秒（向上取整）
                        scheduleRemoval(key, (delay + 999) / 1000);
                    } else {
                        // 已经触发了的并且到了下一次的时候了，可以删除了
                        remove(key);
                    }
                }
            }
        }
    }

    private void scheduleRemoval(final String key, long delaySeconds) {
        executor.schedule(() -> remove(key), delaySeconds, TimeUnit.SECONDS);
    }

    @Override
    public void put(String key, long timeout, TimeUnit unit) {
        ensureStoreOpen();
        if (store != null) {
            // Here the ttlSeconds field holds the timeout in the caller's unit; it is converted to
            // seconds both for the stored value and for the timer.
            Entry entry = new Entry(key, timeout, unit);
            // encode stamps the current time as the write time before the value is stored.
            store.encode(entry.key, entry.encode());
            // Sub-second timeouts truncate: 1500 MILLISECONDS becomes 1 s, and 500 becomes 0,
            // which schedules removal at once.
            scheduleRemoval(entry.key, entry.unit.toSeconds(entry.ttlSeconds));
        }
    }

    @Override
    public boolean contains(String key) {
        ensureStoreOpen();
        if (store != null) {
            // A key past its lifetime still reports true until its removal task has run.
            return store.contains(key);
        } else {
            return false;
        }
    }

    /**
     * Parsed form of a stored value. For decoded entries the amount is in seconds; for new entries
     * it is in the caller's unit.
     */
    private static class Entry {
        private final String key;
        private final long ttlSeconds;
        private final TimeUnit unit;
        private long expireAt;

        private Entry(String key, long ttlSeconds, TimeUnit unit) {
            this.key = key;
            this.ttlSeconds = ttlSeconds;
            this.unit = unit;
        }

        private static Entry decode(String key, String value) {
            // 解析value字符串，获取写入时间与时长
            String[] vals = value.split(":");
            // A value with no colon or with more than one colon yields null, and the sweep deletes
            // the key.
            if (vals.length != 2) {
                // 格式不对，返回null，由调用方移除
                return null;
            } else {
                try {
                    long storedAt = Long.parseLong(vals[0]);
                    long seconds = Long.parseLong(vals[1]);
                    // Decoded entries always use SECONDS, matching the converted amount that
                    // encode writes.
                    Entry entry = new Entry(key, seconds, TimeUnit.SECONDS);
                    entry.expireAt = storedAt;
                    return entry;
                } catch (NumberFormatException ignore) {
                    return null;
                }
            }
        }

        private String encode() {
            // For example, a write at 10000 ms with 2 MINUTES encodes as "10000:120".
            expireAt = System.currentTimeMillis();
            long seconds = unit.toSeconds(this.ttlSeconds);
            return "" + expireAt + ":" + seconds;
        }
    }
}
