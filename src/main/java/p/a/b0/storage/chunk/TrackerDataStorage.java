/*
 * Holds tracking items in two chunks, a sorted accumulation chunk and a normal chunk. Both start
 * in memory and switch to MMKV-backed file chunks once a background load finishes. The constructor
 * submits that load to the given executor. When less than 30 MB is free or MMKV fails to load, the
 * memory chunks stay in use for the object's lifetime. When MMKV does load, initStorages builds
 * the file chunks, merges the memory contents into them and publishes them under the instance
 * lock. From then on the chunk getters return the file-backed chunks. The MMKV-based queries wait
 * for nothing: they act only once the future has completed.
 */
package p.a.b0.storage.chunk;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.util.ProcessUtil;
import app.util.StorageSpace;
import app.util.TrackerLog;

public class TrackerDataStorage {

    private final SortedMemoryChunk accumulationMemory; // Used for recording accumulation items

    private final MemoryChunk normalMemory;             // Used for recording normal items

    private final Future<MMKV> mmkvFuture;              // MMKV
    /**
     * Used only to label log messages in initStorages.
     */
    private final String originFileName;

    // One time initialization
    private SortedFileChunk accumulationStorage;

    /**
     * This field and accumulationStorage stay null until initStorages runs on the executor thread.
     * They are set under the instance lock, which the synchronized getters also take, so a getter
     * sees either both chunks or neither.
     */
    private FileChunk normalStorage;

    private TrackerDataStorage(final String fileName, String path, Context context, ExecutorService executor) {
        originFileName = fileName;
        accumulationMemory = new SortedMemoryChunk("Accumulation");
        normalMemory = new MemoryChunk("Normal");

        TrackerLog.logInfo(String.format(
                "TrackerDataStorage: 埋点存储文件%s, 即将进行异步加载, path=%s",
                fileName,
                path
        ));

        // The future's value is what getMMKV later returns. null means memory-only, for low space
        // or a failed load.
        mmkvFuture = executor.submit(() -> {
            long available = StorageSpace.getAvailableBytes(path, context);
            // The limit is 30 * 1024 * 1024 = 31,457,280 bytes. For example, 20 MB free is logged
            // as 20MB and returns null. A directory that cannot be created reports 0 bytes and
            // also lands here.
            if (available < 30 * 1024 * 1024) {
                TrackerLog.logInfo(String.format(
                        "TrackerDataStorage: 检测到可用存储空间 %sMB <= %sMB, 将使用内存存储埋点数据, originFileName=%s, path=%s",
                        available / (1024 * 1024),
                        30,
                        fileName,
                        path
                ));

                return null;
            }

            MMKV mmkv = loadMMKV(fileName, path);
            if (mmkv != null) {
                initStorages(mmkv);
            } else {
                TrackerLog.logInfo(String.format(
                        "TrackerDataStorage: MMKV加载失败, 将使用内存存储埋点数据, originFileName=%s",
                        fileName
                ));
            }
            return mmkv;
        });
    }

    public static TrackerDataStorage create(String originFileName, Context context, ExecutorService executor) {
        // Each process gets its own directory: filesDir/tracker_data_storage/<process name>. For
        // example, process "app:worker" uses files/tracker_data_storage/app:worker. When the name
        // cannot be determined, the base directory is used.
        String mmkvPath = ProcessUtil.getCurrentProcessName(context);
        String rootPath = context.getFilesDir().getAbsolutePath();
        String path;
        if (TextUtils.isEmpty(mmkvPath)) {
            path = rootPath + File.separator + "tracker_data_storage";
        } else {
            path = rootPath + File.separator + "tracker_data_storage" + File.separator + mmkvPath;
        }

        return new TrackerDataStorage(originFileName, path, context, executor);
    }

    private MMKV getMMKV() {
        // isDone is checked first, so get never waits for the load, and a completed future returns
        // at once. While loading is still in progress the method simply returns null.
        if (mmkvFuture != null && mmkvFuture.isDone()) {
            try {
                return mmkvFuture.get(20, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException e) {
                TrackerLog.logInfo("TrackerDataStorage: getMMKV failed, e=" + e);
                return null;
            } catch (TimeoutException e) {
                TrackerLog.logInfo("TrackerDataStorage: getMMKV timeout, mmkv未完成加载, e=" + e);
                return null;
            }
        }
        return null;
    }

    public String getMmapId() {
        MMKV mmkv = getMMKV();
        if (mmkv == null) {
            // Returns an empty string while loading or when memory-only, and "memory store" if
            // MMKV reports a null id.
            return "";
        }

        String id = mmkv.mmapID();
        return null == id ? "memory store" : id;
    }

    public synchronized long getActualSize() {
        MMKV mmkv = getMMKV();
        if (mmkv == null) {
            return 0;
        }

        return mmkv.actualSize();
    }

    public synchronized long getTotalSize() {
        // Before the switch to file chunks getMmkvSize is 0, so the total is just the memory
        // chunks.
        return getMmkvSize() + getMemorySize();
    }

    public synchronized long getMmkvSize() {
        long size = 0;
        if (normalStorage != null) {
            size += normalStorage.size();
        }

        if (accumulationStorage != null) {
            size += accumulationStorage.size();
        }
        return size;
    }

    public synchronized long getMemorySize() {
        return (long) accumulationMemory.size() + normalMemory.size();
    }

    /**
     * The backing chunk can change once the load finishes. A chunk fetched earlier may therefore
     * be the memory one even after the switch, so calling again picks up the file chunk.
     */
    public synchronized Chunk getNormalStorage() {
        if (normalStorage != null) {
            return normalStorage;
        }

        return normalMemory;
    }

    public synchronized Chunk getAccumulationStorage() {
        if (accumulationStorage != null) {
            return accumulationStorage;
        }
        return accumulationMemory;
    }

    /**
     * totalSize is the size of the mapped file, while getActualSize reports only the bytes used by
     * content.
     */
    public synchronized long getFileSize() {
        MMKV mmkv = getMMKV();
        if (mmkv == null) {
            return 0;
        }

        return mmkv.totalSize();
    }

    public void trim() {
        // Does nothing until MMKV has loaded. Unlike the size getters, it does not take the
        // instance lock.
        MMKV mmkv = getMMKV();
        if (mmkv != null) {
            mmkv.trim();
        }
    }

    private MMKV loadMMKV(final String fileName, String path) {
        try {
            TrackerLog.logInfo(String.format("TrackerDataStorage: 埋点存储文件%s, 加载中, path=%s",
                    fileName,
                    path
            ));
            // MULTI_PROCESS_MODE lets several processes open the same id. The null crypt key means
            // no encryption, and path is the per-process directory built in create.
            MMKV mmkv = MMKV.mmkvWithID(fileName, MMKV.MULTI_PROCESS_MODE, null, path);

            TrackerLog.logInfo(String.format("TrackerDataStorage: 埋点存储文件%s, 加载完成, actualSize=%s, fileSize=%s, mmkvID=%s",
                    fileName,
                    mmkv.actualSize(),
                    mmkv.totalSize(),
                    mmkv.mmapID()
            ));
            return mmkv;
        } catch (Throwable e) {
            TrackerLog.logInfo(String.format(
                    "TrackerDataStorage: 埋点存储文件%s, 加载失败, path=%s, throwable=%s",
                    fileName,
                    path,
                    e
            ));
            // A null return makes the constructor's task log the failure and keep memory storage.
            return null;
        }
    }

    private void initStorages(MMKV mmkv) {
        // Fast path without the lock. The check is repeated under the lock, so only one thread
        // builds the chunks.
        if (accumulationStorage != null && normalStorage != null) {
            return;
        }

        synchronized (this) {
            if (accumulationStorage != null && normalStorage != null) {
                return;
            }

            TrackerLog.logInfo(String.format("TrackerDataStorage: 埋点存储文件%s, mmapID=%s 正在配置外存存储区", originFileName, mmkv.mmapID()));
            // Each file chunk is created and filled from its memory chunk while the lock is held,
            // so the synchronized getters cannot return a file chunk before its merge is done.
            accumulationStorage = new SortedFileChunk(mmkv, "Accumulation");
            accumulationStorage.mergeFrom(accumulationMemory);

            normalStorage = new FileChunk(mmkv, "Normal");
            normalStorage.mergeFrom(normalMemory);
            TrackerLog.logInfo(String.format("TrackerDataStorage: 埋点存储文件%s, mmapID=%s 已切换到外存存储区", originFileName, mmkv.mmapID()));
        }
    }
}
