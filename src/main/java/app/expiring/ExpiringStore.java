package app.expiring;

import java.util.concurrent.TimeUnit;

/**
 * Key set whose entries vanish after a per-key timeout; values are never exposed.
 */
public interface ExpiringStore<T> {

    /**
     * 放入数据，可指定过期时间。
     *
     * @param key     要存储的键
     * @param timeout 过期时间长度（以 unit 为单位）
     * @param unit    时间单位，
     */
    void put(T key, long timeout, TimeUnit unit);

    /**
     * 判断给定的 key 是否存在。
     *
     * @param key 要检查的键
     * @return 如果存在返回 true，否则 false
     */
    boolean contains(T key);

    /**
     * 清空本地存储的所有数据
     */
    void clear();
}
