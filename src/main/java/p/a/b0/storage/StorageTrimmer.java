/*
 * Keeps a tracker store under a size cap by escalating cleanup. trimIfNeeded is the entry point:
 * above half the cap it only compacts with trim(), and above the full cap it runs trimStorage.
 * trimStorage compacts first, then deletes accumulation entries in stages (half, then half of the
 * rest, then all), and as a last stage clears the normal chunk. It re-measures after each stage
 * and stops as soon as the size fits.
 */
package p.a.b0.storage;

import app.tracker.AppInfo;
import app.tracker.IkTracker;
import p.a.b0.storage.chunk.Chunk;
import p.a.b0.storage.chunk.TrackerDataStorage;
import app.util.TrackerLog;

public class StorageTrimmer {

    private void trimStorage(TrackerDataStorage storage) {
        long maxSize = getMaxSize();

        if(storage.getActualSize() < maxSize) {
            return;
        }

        // 先清理预留空洞
        storage.trim();

        // 清理预留空洞可能不够，则清理部分行为埋点
        if (storage.getActualSize() < maxSize) {
            TrackerLog.logInfo(String.format("TrackerDataStorageTrimStrategy: file=%s 已清理MMKV文件的冗余内容",
                    storage.getMmapId()));

            return;
        }

        // 清理堆积区的一半行为埋点
        Chunk accumulationChunk = storage.getAccumulationStorage();
        // trim() follows every deletion, so the next getActualSize check measures the compacted
        // store.
        trimHalf(accumulationChunk);
        storage.trim();
        TrackerLog.logInfo(String.format("TrackerDataStorageTrimStrategy: file=%s 本次清理了一半的堆积区埋点",
                storage.getMmapId()));

        // 依旧超出容量限制，则继续清理堆积区的一半内容
        if( storage.getActualSize() > maxSize) {
            trimHalf(accumulationChunk);
            storage.trim();
            TrackerLog.logInfo(String.format("TrackerDataStorageTrimStrategy: file=%s 再次清理堆积区埋点余下的一半",
                    storage.getMmapId()));
        } else {
            return;
        }

        // 依旧超出容量限制，则继续清理所有堆积区埋点
        if(storage.getActualSize()  > maxSize) {
            accumulationChunk.clear();
            storage.trim();
            TrackerLog.logInfo(String.format("TrackerDataStorageTrimStrategy: file=%s 堆积区埋点已全部清理",
                    storage.getMmapId()));
        } else {
            return;
        }

        // 还是超额，只能清空所有埋点
        if(storage.getActualSize() > maxSize) {
            storage.getNormalStorage().clear();
            storage.trim();
            TrackerLog.logInfo(String.format("TrackerDataStorageTrimStrategy: file=%s 非堆积区的埋点已全部清理",
                    storage.getMmapId()));
        } else {
            return;
        }
    }

    public boolean trimIfNeeded(TrackerDataStorage storage) {
        long maxSize = getMaxSize();

        long currentSize = storage.getActualSize();
        // Returns true whenever any cleanup ran. With the default 4*1024*1024 cap, a size of
        // 5*1024*1024 runs trimStorage, 3*1024*1024 only compacts, and 1024*1024 returns false.
        if(currentSize > maxSize) {
            trimStorage(storage);
            return true;
        } else if(currentSize > maxSize / 2) {
            // 当前空间已经用了一半以上，则立即清理预留的空间
            storage.trim();
            return true;
        }

        return false;
    }

    private void trimHalf(Chunk chunk) {
        Chunk snapshot;
        synchronized (chunk.lock()) {
            int size = chunk.size();
            if (size == 0) {
                return;
            }

            // The inclusive range 0..size/2 detaches size/2+1 entries: size 10 detaches 6, size 1
            // detaches the only one. The snapshot is cleared after the lock is released, so
            // writers on the source chunk wait only for the detach.
            snapshot = chunk.subChunk(0, size / 2);
        }
        snapshot.clear();
    }

    private long getMaxSize() {
        AppInfo config = IkTracker.getInstance().getConfig();
        long maxSize = config == null? -1: config.getMaxStorageSize();

        // A missing config or a zero or negative configured value falls back to 4*1024*1024.
        return maxSize <= 0? 4*1024*1024: maxSize;
    }

}
