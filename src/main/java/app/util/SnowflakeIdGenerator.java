/*
 * Produces string ids, with one shared instance per prefix kept in a static map. Each id joins the
 * prefix, a worker id taken from a fresh object's hash code, the current millisecond and a
 * per-instance counter. nextId is synchronized per instance. release, also called from finalize,
 * drops the instance from the map so the next getInstance creates a new one.
 */
package app.util;

import java.util.HashMap;

import app.log.Logger;

public class SnowflakeIdGenerator {
	private final String bizPrefix;
	private static final HashMap<String, SnowflakeIdGenerator> instances = new HashMap<>();
	private int workerId;
	private long lastTimestamp = 0;
	private long sequence = 0;

	// ids have the form bizPrefix:workerId:timestamp:sequence
	public synchronized String nextId() {
		long now = System.currentTimeMillis();
		// A clock that moves backwards is only logged; the id is still produced with the earlier
		// time.
		if (now - lastTimestamp < 0) {
			Logger.error("SnowFlakeIDGenerator", "发现时钟回拨现象");
		}
		// On reaching Long.MAX_VALUE the counter restarts and a different worker id is drawn, so
		// later ids with the same counter values carry another worker id.
		if (sequence == Long.MAX_VALUE) {
			sequence = 0;
			int workerId = new Object().hashCode();
			if (this.workerId == workerId) {
				workerId += 1;
			}
			this.workerId = workerId;
		}
		sequence += 1;
		lastTimestamp = now;
		return bizPrefix + ':' + workerId + ':' + now + ':' + sequence;
	}

	public void release() {
		synchronized (instances) {
			instances.remove(bizPrefix);
		}
	}

	@Override
	protected void finalize() {
		release();
	}

	public static SnowflakeIdGenerator getInstance(String bizPrefix) {
		// The first lookup is unlocked; the repeat lookup under the lock stops two threads from
		// creating the same prefix at once.
		SnowflakeIdGenerator instance = instances.get(bizPrefix);
		if (instance != null) {
			return instance;
		}
		synchronized (instances) {
			instance = instances.get(bizPrefix);
			if (instance != null) {
				return instance;
			}
			instance = new SnowflakeIdGenerator(bizPrefix);
			instances.put(bizPrefix, instance);
		}
		return instance;
	}

	private SnowflakeIdGenerator(String bizPrefix) {
		// Empty prefixes and colons are rejected because the colon is the field separator that the
		// parser splits on.
		if (bizPrefix.isEmpty()) {
			throw new IllegalArgumentException("不支持在id前缀为空");
		}
		if (bizPrefix.contains(":")) {
			throw new IllegalArgumentException("不支持在id前缀中使用冒号, 当前前缀:" + bizPrefix);
		}
		if (instances.containsKey(bizPrefix)) {
			throw new IllegalStateException("不支持多个相同bizPrefix的雪花id生成器同时工作");
		}
		this.bizPrefix = bizPrefix;
		workerId = new Object().hashCode();
	}


}
