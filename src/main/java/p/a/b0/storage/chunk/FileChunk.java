/*
 * A chunk whose records live in an MMKV store, while an in-memory key list decides which records
 * belong to it and in what order. Several FileChunk objects can share one store: the root loads
 * its keys from the store, and subChunk and fork make children over the same store. A subChunk
 * child takes its keys out of the parent's list; a fork starts with none. clear deletes from the
 * store only the keys this object holds. Most methods synchronize on the object, the same monitor
 * lock() hands to callers.
 */
package p.a.b0.storage.chunk;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.tracker.event.TrackEvent;
import app.util.SnowflakeIdParser;
import app.util.TrackerLog;

public class FileChunk extends Chunk {
    /**
     * 存储
     */
    protected final MMKV store2;

    /**
     * 事件唯一Key容器
     */
    protected List<String> keys;

    /**
     * Keeps only keys that parse as valid ids and whose business prefix equals this chunk's name,
     * so chunks with different names can share one MMKV file without seeing each other's records.
     * The list follows the order allKeys returns.
     */
    private LinkedList<String> loadKeys() {
        LinkedList<String> result = new LinkedList<>();
        String[] originKeys = store2.allKeys();
        if(originKeys == null) {
            return result;
        }
        for(String key: originKeys) {
            if(TextUtils.isEmpty(key) || !SnowflakeIdParser.isValid(key)) {
                continue;
            }

            String chunk = SnowflakeIdParser.getBizPrefix(key);
            if(name.equals(chunk)) {
                result.add(key);
            }
        }

        return result;
    }

    public FileChunk(MMKV mapping, String name) {
        super(name, null);
        store2 = mapping;
        // keys与Store中保持一致
        this.keys = loadKeys();
    }

    @Override
    public synchronized int size() {
        return keys.size();
    }

    @Override
    synchronized List<String> keys() {
        // Returns a copy, so callers such as another chunk's mergeFrom iterate a list this chunk
        // can no longer change under them.
        return new ArrayList<>(keys);
    }

    @Override
    public synchronized ArrayList<String> values() {
        ArrayList<String> allValues =  new ArrayList<>();
        for(String key: keys) {
            if(key == null) {
                continue;
            }

            String value = store2.decodeString(key, null);
            if(value != null) {
                allValues.add(value);
            }
        }
        return allValues;
    }

    String getMmapId() {
        return store2.mmapID();
    }

    @Override
    public synchronized FileChunk subChunk(int fromIndex, int toIndex) {
        // A bad range is logged, and the removal below runs with the arguments as given.
        if(fromIndex < 0 || toIndex >= keys.size() || fromIndex > toIndex) {
            TrackerLog.logWarn(String.format("StorageChunk: index 范围错误, length=%s, fromIndex=%s, toIndex=%s", keys.size(), fromIndex, toIndex));
        }

        LinkedList<String> keys = new LinkedList<>();
        // Walks from toIndex down to fromIndex so each remove(i) leaves the indices still to visit
        // in place; the child list ends up reversed. Keys [a,b,c,d] with range 1..2 give the child
        // [c,b] and leave [a,d].
        for(int i = toIndex; i >= fromIndex; i --) {
            String key = this.keys.remove(i);
            if(key != null) {
                keys.add(key);
            }
        }

        // A child's parent is this chunk's parent when it has one, so nested subchunks and forks
        // all point at the root rather than forming a chain.
        FileChunk chunk = parent instanceof FileChunk? ((FileChunk)parent): this;
        return new FileChunk(store2, name, keys, chunk);
    }

    /**
     * The value is written to MMKV before the key is recorded, so a failed encode returns false
     * and leaves the key list unchanged.
     */
    public synchronized boolean appendLine(String line) {
        String key = store.nextId();
        if(!store2.encode(key, line)) {
            return false;
        }
        keys.add(key);
        return true;
    }

    @Override
    public FileChunk fork() {
        FileChunk reviseParent = parent instanceof FileChunk? (FileChunk) parent: this;
        return new FileChunk(store2, name, new LinkedList<>(), reviseParent);
    }

    protected FileChunk(MMKV mapping, String name, List<String> keys, FileChunk parent) {
        super(name, parent);
        this.store2 = mapping;
        this.keys = keys;
    }

    @Override
    public synchronized void mergeFrom(Chunk another) {
        // Snapshot of the current keys, used to skip keys this chunk already holds so none is
        // listed twice.
        Set<String> me = new HashSet<>(keys);
        synchronized (another.lock()) {
            if (another instanceof FileChunk) {
                FileChunk fileChunk = (FileChunk)another;
                // Same MMKV file: the records already sit in this store, so only keys move and the
                // other chunk's list is replaced with an empty one, leaving its values in place;
                // clear here would delete the data just adopted.
                if (fileChunk.getMmapId().equals(getMmapId())) {
                    for(String key: fileChunk.keys) {
                        if(key == null || me.contains(key)) {
                            continue;
                        }

                        keys.add(key);
                    }
                    fileChunk.keys = new LinkedList<>();
                    return;
                }
            }

            // Different store or chunk type: each value is copied into this store under the same
            // key, and the source is cleared afterwards.
            for (String key : another.keys()) {
                if (key == null) {
                    continue;
                }

                String value = another.getValue(key);
                if (value == null) {
                    continue;
                }
                store2.putString(key, value);

                if (!me.contains(key)) {
                    keys.add(key);
                }
            }

            another.clear();
        }
    }

    @Override
    public synchronized void clear() {
        // Removes from MMKV only the keys this object holds, then starts a new list; other chunks
        // on the same file keep their records.
        String[] allKeys = new String[keys.size()];
        keys.toArray(allKeys);
        store2.removeValuesForKeys(allKeys);
        keys = new LinkedList<>();
    }

    @Override
    public synchronized void appendEvents(TrackEvent[] events) {
        for(TrackEvent event: events) {
            if(event == null) {
                continue;
            }

            String content = event.toJson();
            if(!appendLine(content)) {
                TrackerLog.logError("因存储失败导致一个埋点可能出现丢失: "+"content=" + content);
            }
        }
    }

    @Override
    String getValue(String key) {
        return store2.getString(key, null);
    }

}
