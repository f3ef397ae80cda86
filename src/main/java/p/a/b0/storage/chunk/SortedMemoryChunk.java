/*
 * A MemoryChunk that keeps an extra order list of its keys, so subChunk positions and values()
 * follow that list instead of HashMap order. appendLine adds each new id to the end of order,
 * mergeFrom sorts order by parsed timestamp after adding, and subChunk removes by position in
 * order. appendLine, mergeFrom, subChunk and clear each update both entries and order.
 */
package p.a.b0.storage.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.tracker.event.TrackEvent;
import app.util.SnowflakeIdParser;
import app.util.TrackerLog;

/**
 * 按时间排序的内存存储
 */
public class SortedMemoryChunk extends MemoryChunk {

    /*
    原理：
    1. 另外维护一个按时间排列的key集合(order)
    2. 保证order的有序性
     */

    /**
     * 事件唯一Key容器
     */
    protected List<String> order;

    public SortedMemoryChunk(String name) {
        super(name);
        // The MemoryChunk(String) constructor always leaves entries as a new empty map, so order
        // also starts empty.
        this.order = new LinkedList<>(entries.keySet());
        sortByTime(order);
    }

    @Override
    synchronized boolean appendLine(String content) {
        final String key = store.nextId();
        entries.put(key, content);
        order.add(key);
        return true;
    }

    @Override
    public synchronized void mergeFrom(Chunk another) {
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
                order.add(key);
            }

            another.clear();
        }
        // Sorts once after the loop, holding this chunk's lock but no longer the other chunk's.
        sortByTime(order);
    }

    @Override
    public synchronized ArrayList<String> values() {
        // Walks order, not the map, so the values keep the chunk's order.
        ArrayList<String> values = new ArrayList<>();
        for(String key: order) {
            String value = entries.get(key);
            if(value != null) {
                values.add(value);
            }
        }
        return values;
    }

    @Override
    public SortedMemoryChunk fork() {
        MemoryChunk reviseParent = parent instanceof MemoryChunk? (MemoryChunk) parent: this;
        return new SortedMemoryChunk(new HashMap<>(), name, reviseParent, new LinkedList<>());
    }

    protected SortedMemoryChunk(Map<String, String> chunkDatas, String name, MemoryChunk parent, List<String> keys) {
        super(chunkDatas, name, parent);
        this.order = keys;
    }

    /**
     *
     * @param fromIndex 开始事务Index-包含
     * @param toIndex 结束事务Index-包含
     * @return 截取部分生成的新的MemoryChunk
     */
    @Override
    public synchronized MemoryChunk subChunk(int fromIndex, int toIndex) {
        // && binds tighter than ||, so toIndex is rejected only when it is out of range for both
        // entries and order; toIndex 3 passes if either holds at least 4 keys.
        if(fromIndex < 0 || toIndex >= entries.size() && toIndex >= order.size() || fromIndex > toIndex) {
            throw  new IllegalArgumentException(String.format("index 范围错误, length=%s, fromIndex=%s, toIndex=%s", entries.size(), fromIndex, toIndex));
        }

        Map<String, String> records = new HashMap<>();
        List<String> resultOrder = new LinkedList<>();
        // Removes from toIndex down so the positions still to visit stay valid; the child's order
        // is therefore reversed. Order [a,b,c,d] with range 0..2 gives the child [c,b,a] and
        // leaves [d].
        for(int i = toIndex; i >= fromIndex; i--) {
            String key = order.remove(i);

            String value = entries.remove(key);
            resultOrder.add(key);
            records.put(key, value);
        }

        MemoryChunk chunk = parent instanceof MemoryChunk?((MemoryChunk)parent):this;
        return new SortedMemoryChunk(records, name, chunk, resultOrder);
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
    public synchronized void clear() {
        super.clear();
        // A new order list goes with the new map from super.clear(), so both are empty afterwards.
        this.order = new ArrayList<>();
    }

    /**
     * Orders by the sign of the timestamp difference; equal timestamps keep their relative order
     * because Collections.sort is stable.
     */
    private synchronized void sortByTime(List<String> ids) {
        Collections.sort(ids, (id1, id2) -> {
            long time1 = SnowflakeIdParser.getTimestamp(id1);
            long time2 = SnowflakeIdParser.getTimestamp(id2);

            long diff = time1 - time2;
            int result = 0;
            if(diff > 0) {
                result = 1;
            } else if(diff < 0) {
                result = -1;
            }
            return result;
        });
    }

}
