/*
 * A FileChunk whose key list is sorted by the timestamp parsed from each id, both after the super
 * constructor loads keys and after every merge, so subChunk index ranges count from the oldest
 * timestamp.
 */
package p.a.b0.storage.chunk;

import com.tencent.mmkv.MMKV;

import java.util.Collections;

import app.util.SnowflakeIdParser;

/**
 * 保持时间顺序的有序文件存储，与单纯利用MMKV带来的无序不同
 */
public class SortedFileChunk extends FileChunk {

    public SortedFileChunk(MMKV mapping, String name) {
        super(mapping, name);
        loadKeys();
    }

    /**
     * FileChunk's loadKeys is private, so this method does not override it; it only sorts the list
     * the super constructor built. Keys with equal timestamps compare as 0 and keep their relative
     * order, since Collections.sort is stable.
     */
    private synchronized void loadKeys() {
        Collections.sort(keys, (key1, key2) -> {
            long ts1 = SnowflakeIdParser.getTimestamp(key1);
            long ts2 = SnowflakeIdParser.getTimestamp(key2);

            long diff = ts1 - ts2;
            int result = 0;
            if(diff > 0) {
                result = 1;
            } else if(diff < 0){
                result = -1;
            }
            return result;
        });
    }

    @Override
    public synchronized void mergeFrom(Chunk another) {
        super.mergeFrom(another);
        loadKeys();
    }

}
