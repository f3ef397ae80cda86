/*
 * Throttles repeated keys. isThrottled lets each key through at most once per interval and records
 * the pass time in a concurrent map keyed by the key's hash. Throttled calls also run
 * purgeExpired, which drops stale entries at most once every ten minutes so the map stays bounded.
 */
package app.link.quality.limit;

import android.os.SystemClock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FrequencyLimiter
{
	/**
	 * This field is static, so a change made through setIntervalSeconds affects every instance.
	 */
	private static long intervalMs = 30_000L;
	private final Map<Long, Long> lastSeen;
	private static long purgeIntervalMs = 10 * 60 * 1000L;

	private long lastPurge;

	public FrequencyLimiter()
	{
		this.lastSeen = new ConcurrentHashMap<>();
		this.lastPurge = SystemClock.elapsedRealtime();
	}

	/**
	 * Values of zero or less are ignored; for example, 45 sets the interval to 45000 ms.
	 */
	public static void setIntervalSeconds(long seconds)
	{
		if (seconds > 0)
		{
			FrequencyLimiter.intervalMs = seconds * 1000L;
		}
	}

	public boolean isThrottled(String key)
	{
		long now = SystemClock.elapsedRealtime();
		// Only the hash is stored, so two strings with equal hashCode share one timestamp.
		long hash = key.hashCode();
		Long last = lastSeen.get(hash);

		// A missing entry counts as last seen at 0. A pass records now, so a second call within
		// intervalMs is throttled.
		if ((now - (last == null ? 0 : last)) > intervalMs)
		{
			lastSeen.put(hash, now);
			return false;
		}

		// Purging runs only on the throttled path; keys that keep passing refresh their own
		// timestamps.
		purgeExpired();
		return true;
	}

	private synchronized void purgeExpired()
	{
		long now = SystemClock.elapsedRealtime();
		// For example, with the ten-minute default, a purge at 0 ms blocks further purges until
		// 600000 ms.
		if ((now - lastPurge) < purgeIntervalMs)
		{
			return;
		}
		lastPurge = now;

		// 移除已超过频控间隔的记录
		Set<Long> keys = lastSeen.keySet();
		Set<Long> oldKeys = new HashSet<>();
		for (Long key : keys)
		{
			Long lastSeenVal = lastSeen.get(key);
			long lastSeenTime = lastSeenVal == null ? 0 : lastSeenVal;
			if (now - lastSeenTime > intervalMs)
			{
				oldKeys.add(key);
			}
		}

		if (!oldKeys.isEmpty())
		{
			for (Long key : oldKeys)
			{
				if (key == null)
				{
					continue;
				}

				lastSeen.remove(key);
			}
		}
	}
}
