/*
 * Reports true once per round, when every known channel key has been marked since the last round.
 * A key counts as known if it is one of the connection's active channel ids, or a name from
 * ChannelFactoryLoader that has IP addresses. Marks accumulate across calls and are cleared when a
 * round completes.
 */
package app.link.quality.limit;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.channel.ChannelFactoryLoader;
import app.connection.Connection;
import app.connection2.IpAddressManager;

/**
 维护不同类型消息是否已经统计了量级
 */
public class KeyDedupGate
{
	/**
	 * Marked keys for the current round; all access is guarded by synchronizing on this map.
	 */
	private final Map<String, Boolean> seenKeys;

	public KeyDedupGate()
	{
		this.seenKeys = new HashMap<>();
	}

	/**
	 * Marks key, then checks completeness. Nested synchronized blocks on the same monitor are fine
	 * because Java monitors are reentrant.
	 */
	public boolean shouldReport(Connection connection, String key)
	{
		synchronized (seenKeys)
		{
			// The key is marked before the check so that the current call can complete the round.
			setMarked(key, true);
			boolean canReport = allKeysKnown(connection);
			if (canReport)
			{
				// Clearing starts a new round. For example, with known keys tcp and quic, "tcp"
				// returns false, "quic" returns true, and the next "tcp" returns false again.
				clearMarks();
			}
			return canReport;
		}
	}

	private boolean allKeysKnown(Connection connection)
	{
		Set<String> expectedKeys = ChannelFactoryLoader.names();
		// With no loaded names, this returns false, so marks keep accumulating and no round ever
		// completes.
		if (expectedKeys.isEmpty())
		{
			return false;
		}

		Set<String> allKeys = collectKeys(connection, expectedKeys);
		if (allKeys.isEmpty())
		{
			// No candidate keys means nothing is outstanding, so every call reports.
			return true;
		}

		synchronized (seenKeys)
		{
			for (String key : allKeys)
			{
				// Null or empty keys never block a round.
				if (TextUtils.isEmpty(key))
				{
					continue;
				}
				if (isMarked(key))
				{
					continue;
				}
				return false;
			}
		}

		return true;
	}

	private Set<String> collectKeys(Connection connection, Set<String> expectedKeys)
	{
		Set<String> result = new HashSet<>();
		if (connection != null)
		{
			// connection may be null when EventFlagger finds no client.
			Set<String> activeChannels = connection.getActiveChannelIds();
			for (String channelId : activeChannels)
			{
				if (channelId != null)
				{
					result.add(channelId);
				}
			}
		}

		for (String name : expectedKeys)
		{
			if (name == null)
			{
				continue;
			}

			//没有地址的通道跳过
			if (IpAddressManager.getIpList(name).isEmpty())
			{
				continue;
			}

			result.add(name);
		}

		return result;
	}

	private boolean isMarked(String key)
	{
		Boolean mark;
		synchronized (seenKeys)
		{
			mark = seenKeys.get(key);
		}
		return mark != null && mark;
	}

	private void setMarked(String key, boolean mark)
	{
		synchronized (seenKeys)
		{
			seenKeys.put(key, mark);
		}

	}

	private void clearMarks()
	{
		synchronized (seenKeys)
		{
			seenKeys.clear();
		}
	}
}
