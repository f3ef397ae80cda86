/*
 * Holds records in a HashMap from id to event JSON, with no disk backing. appendLine stores each
 * line under a new id from the generator for this chunk's name; subChunk moves a range of entries
 * into a new child chunk, and mergeFrom copies another chunk's entries in and then clears it. The
 * index that subChunk uses follows the HashMap's iteration order, which is not insertion or time
 * order.
 */
package p.a.b0.storage.chunk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.tracker.event.TrackEvent;
import app.util.SnowflakeIdParser;
import app.util.TrackerLog;

public class MemoryChunk extends Chunk {

    /**
     * 数据块
     */
    protected Map<String, String> entries;

    public MemoryChunk(String name) {
        super(name, null);
        entries = new HashMap<>();
    }

    @Override
    public synchronized int size() {
        return entries.size();
    }

    @Override
    List<String> keys() {
        // Not synchronized, unlike size() and values(); mergeFrom calls it on the other chunk
        // while holding that chunk's lock.
        return new ArrayList<>(entries.keySet());
    }

    @Override
    public synchronized ArrayList<String> values() {
        return new ArrayList<>(entries.values());
    }

    /**
     * Used by the protected constructor, so a child keeps only entries with a valid id, a prefix
     * matching the name and a non-null value. An empty input map is returned as is rather than
     * copied.
     */
    private Map<String, String> filterValid(String name, Map<String, String> originEntries) {
        if (originEntries.isEmpty()) {
            return originEntries;
        }

        Map<String, String> filtered = new HashMap<>();
        for(String key: originEntries.keySet()) {
            if(TextUtils.isEmpty(key) || !SnowflakeIdParser.isValid(key)) {
                continue;
            }

            String chunk = SnowflakeIdParser.getBizPrefix(key);
            if(!name.equals(chunk)) {
                continue;
            }

            String value = originEntries.get(key);
            if(value == null) {
                continue;
            }

            filtered.put(key, value);
        }

        return filtered;
    }

    /**
     * @param line 事件json字符串
     * @return 是否成功
     */
    synchronized boolean appendLine(String line) {
        // Returns true unconditionally, so the loss log in appendEvents is not reached through
        // this method.
        final String key = store.nextId();
        entries.put(key, line);
        return true;
    }

    @Override
    public MemoryChunk fork() {
        // The parent resolves to the root, as in subChunk, and the fork starts empty.
        MemoryChunk reviseParent = parent instanceof MemoryChunk? (MemoryChunk) parent: this;
        return new MemoryChunk(new HashMap<>(), name, reviseParent);
    }

    protected MemoryChunk(Map<String, String> entries, String name, MemoryChunk parent) {
        super(name, parent);
        this.entries = filterValid(name, entries);
    }

    /**
     * @param fromIndex 开始事务Index-包含
     * @param toIndex 结束事务Index-包含
     * @return 截取部分生成的新的MemoryChunk
     */
    @Override
    public synchronized MemoryChunk subChunk(int fromIndex, int toIndex) {
        // Unlike FileChunk, a bad range throws IllegalArgumentException, so indices must be
        // inclusive and within 0..size-1.
        if(fromIndex < 0 || toIndex >= entries.size() || fromIndex > toIndex) {
            throw  new IllegalArgumentException(String.format("index 范围错误, length=%s, fromIndex=%s, toIndex=%s", entries.size(), fromIndex, toIndex));
        }

        Map<String, String> records = new HashMap<>();
        int index = 0;
        Iterator<String> iterator = entries.keySet().iterator();
        // One pass over the iterator: entries before fromIndex are counted and kept, entries from
        // fromIndex to toIndex are taken out with iterator.remove, and the loop stops after
        // toIndex. With 5 entries and range 1..2, the first stays, the next two move, the last two
        // stay.
        while(iterator.hasNext() && index <= toIndex) {
            String key = iterator.next();

            if(key == null) {
                iterator.remove();
                continue;
            }

            // 跳过开始位置之前的记录
            if(index < fromIndex) {
                index ++;
                continue;
            }

            String value = entries.get(key);
            // Entries with empty values are taken out of this chunk without being copied, so the
            // child can hold fewer entries than the range.
            if(!TextUtils.isEmpty(value)) {
                records.put(key, value);
            }

            iterator.remove();
            index ++;
        }

       MemoryChunk chunk = parent instanceof  MemoryChunk? ((MemoryChunk)parent): this;
       return new MemoryChunk(records, name, chunk);
    }

    @Override
    public synchronized void mergeFrom(Chunk another) {
        // Locks this chunk, then the other one, and clears the source inside both locks, so no
        // append synchronized on the source can land between the copy and the clear. An incoming
        // value replaces any existing one with the same key.
        synchronized (another.lock()) {
            final List<String> anotherKeys = another.keys();

            for(String key: anotherKeys) {
                if(key == null) {
                    continue;
                }

                final String value = another.getValue(key);
                if(value == null) {
                    continue;
                }
                entries.put(key, value);
            }

            another.clear();
        }
    }

    @Override
    public synchronized void clear() {
        entries = new HashMap<>();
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
        return entries.get(key);
    }

}
