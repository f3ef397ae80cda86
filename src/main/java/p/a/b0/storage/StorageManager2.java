/*
 * Routes tracking data to one persistent store per priority level and picks the chunk of that
 * store to write to or upload from. The constructor builds a map with Core, Important and Normal
 * keys, each backed by a TrackerDataStorage named after its level, and wraps it unmodifiable so
 * the set of levels cannot change later. Each public method except getStorages calls checkPriority
 * first. Writers call pickChunk, which diverts to the accumulation chunk when sending is stalled;
 * uploaders call getUploadChunks to detach data from both chunks.
 */
package p.a.b0.storage;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.tracker.IkTracker;
import app.tracker.event.Priority;
import app.tracker.pipeline.SenderChain;
import p.a.b0.storage.chunk.Chunk;
import p.a.b0.storage.chunk.TrackerDataStorage;
import app.util.TrackerLog;

public class StorageManager2 {

    private final Map<Priority, TrackerDataStorage> storages;

    public StorageManager2(Context context, ExecutorService execution) {
        Map<Priority, TrackerDataStorage> map = new HashMap<>();
        map.put(Priority.Core,
                TrackerDataStorage.create(String.format("tracker_data_%s", "core"),
                        context, execution));

        map.put(Priority.Important,
                TrackerDataStorage.create(String.format("tracker_data_%s", "important"),
                        context, execution));
        map.put(Priority.Normal,
                TrackerDataStorage.create(String.format("tracker_data_%s", "normal"),
                        context, execution));

        storages = Collections.unmodifiableMap(map);
    }

    /**
     * Throws java.lang.Error, not an exception, so a catch (Exception) in a caller will not absorb
     * it. It fires only for a Priority outside the three registered in the constructor, or when
     * create returned null for one of them.
     */
    private void checkPriority(Priority priority) {
        if (!storages.keySet().contains(priority)) {
            throw new Error(String.format("TrackerDataPersistenceStrategy: 未实现 %s 级别埋点对应的存储, priority缺失",
                    priority.getValue()));
        }

        if (storages.get(priority) == null) {
            throw new Error(String.format("TrackerDataPersistenceStrategy: 未实现 %s 级别埋点对应的存储, 存储对象缺失",
                    priority.getValue()));
        }
    }

    /**
     * 策略列表
     * @return 策略列表
     */
    public Map<Priority, TrackerDataStorage> getStorages() {
        // Returns a new mutable HashMap, so callers can edit the result without touching the
        // internal unmodifiable map; null keys and null stores are skipped, the latter with a
        // warning.
        Map<Priority, TrackerDataStorage> result = new HashMap<>();
        for (Priority priority : storages.keySet()) {
            if (priority == null) {
                continue;
            }

            TrackerDataStorage storage = storages.get(priority);
            if (storage == null) {
                TrackerLog.logWarn(String.format("TrackerDataPersistenceStrategy: 未找到priority=%s的埋点存储对象", priority.getValue()));
                continue;
            }

            result.put(priority, storage);
        }
        return result;
    }

    private boolean isAccumulationFull(TrackerDataStorage storage) {
        // 堆积区满
        SenderChain pipeline =  IkTracker.getInstance().getPipeline();
        // Diverts only when a pipeline exists, reports itself unavailable, and the normal chunk
        // already holds more than 200 entries. With the pipeline down, new events go to
        // accumulation at 201 normal entries but still go to the normal chunk at 200.
        boolean isAccumulationFull = pipeline != null && !pipeline.isAvailable() && storage.getNormalStorage().size() > 200;

        return isAccumulationFull;
    }

    /**
     * 根据级别选择存储的区域
     * @param priority 埋点级别
     * @return 存储区域
     */
    public Chunk pickChunk(Priority priority) {
        checkPriority(priority);
        TrackerDataStorage strategy = getStorage(priority);

        if(isAccumulationFull(strategy)) {
            return strategy.getAccumulationStorage();
        }

        return strategy.getNormalStorage();
    }

    /**
     * Always returns a two-element array: index 0 from the normal chunk, index 1 from the
     * accumulation chunk, with a slot left null when that chunk was empty. subChunk takes the
     * selected keys out of the source chunk.
     */
    public Chunk[] getUploadChunks(Priority priority) {
        checkPriority(priority);

        TrackerDataStorage strategy = getStorage(priority);

        Chunk newbie = strategy.getNormalStorage();
        Chunk accumulation = strategy.getAccumulationStorage();

        Chunk chunk1 = null;
        Chunk chunk2 = null;

        // Holding the chunk's lock makes the size read and the detach one step, so an append
        // synchronized on the same chunk cannot land between them.
        synchronized (newbie.lock()) {
            int size = newbie.size();
            if(size > 0) {
                // Indices are inclusive, so 0..size-1 takes every entry now in the normal chunk;
                // size 5 detaches indices 0 to 4.
                chunk1 = newbie.subChunk(0, Math.max(0, newbie.size() - 1));
            }
        }

        synchronized (accumulation.lock()) {
            final int MAX_ACCUMULATION_SIZE = 200;
           int size = accumulation.size();
           if(size > 0) {
               // Takes at most the last 200 entries: size 350 detaches indices 150 to 349 and
               // leaves the first 150; size 80 detaches 0 to 79.
               chunk2 = accumulation.subChunk(Math.max(0, size - MAX_ACCUMULATION_SIZE), size - 1);
           }
        }

        return new Chunk[] { chunk1, chunk2 };
    }

    /**
     * 通过埋点级别获取存储对象
     * @param priority 埋点级别
     * @return 存储对象
     */
    public TrackerDataStorage getStorage(Priority priority) {
        checkPriority(priority);

        return storages.get(priority);
    }


}
