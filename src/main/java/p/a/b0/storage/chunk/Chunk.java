package p.a.b0.storage.chunk;

import java.util.ArrayList;
import java.util.List;

import app.tracker.event.TrackEvent;
import app.util.SnowflakeIdGenerator;

/**
 * 数据块
 *
 * ## 需要达到的目的
 *
 * 1. 统一抽象数据容器
 * 2. 可以从一个容器中(快速)取出一部分数据, 并在后续放到另一个容器中.
 *
 */
public abstract class Chunk {

    /**
     * 用于生成Event的Id序号
     */
    protected final SnowflakeIdGenerator store;

    /**
     * 数据块名称
     */
    protected final String name;

    /**
     * 母体，可能为空
     */
    protected final Chunk parent;

    abstract String getValue(String key);

    /**
     * 取出指定范围的埋点
     * @param from 开始序号-包含该序号
     * @param to 结束序号-包含该序号
     */
    public abstract Chunk subChunk(int from, int to);

    public abstract void clear();

    /**
     * 将另一个存储区域完全合并进来并清除
     * @param chunk 另一个存储区域
     */
    public abstract void mergeFrom(Chunk chunk);

    /**
     * 添加埋点
     *
     * @param events 埋点数组
     */
    public abstract void appendEvents(TrackEvent[] events);

    public abstract int size();

    abstract List<String> keys();

    public abstract ArrayList<String> values();

    /**
     * 数据块的锁
     *
     * @return lock
     */
    public Object lock() {
        // Returns the chunk itself, the monitor its synchronized methods use, so holding it makes
        // several calls atomic.
        return this;
    }

    /**
     * 从本存储区域分叉出一个新的存储区域
     */
    public abstract Chunk fork();

    /**
     * In the shown subclasses, chunks made by subChunk or fork get the topmost chunk as parent, so
     * the parent chain is never longer than one.
     */
    public Chunk(String name, Chunk parent) {
        this.name = name;
        this.parent = parent;
        this.store = SnowflakeIdGenerator.getInstance(name);
    }



}
