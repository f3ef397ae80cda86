/*
 * Reads fields back from ids built by SnowflakeIdGenerator in the form
 * prefix:worker:timestamp:sequence. splitId accepts a string only if it splits into exactly four
 * parts and the last three parse as numbers. isValid and both getters rely on it, and the getters
 * throw IllegalArgumentException when it rejects.
 */
package app.util;

public class SnowflakeIdParser {
	private static void throwParseError(String snowFlakeId, Throwable cause) {
		throw new IllegalArgumentException(String.format(
				"无法解析无效的id: %s, 必须要使用 %s 生成的特定格式的雪花id",
				snowFlakeId, SnowflakeIdGenerator.class.getName()), cause);
	}

	public static String getBizPrefix(String snowFlakeId) {
		String[] parts = splitId(snowFlakeId);
		if (parts == null) {
			throwParseError(snowFlakeId, null);
			// throwParseError always throws; this line only lets the branch end for the compiler.
			throw new RuntimeException();
		} else {
			String result = parts[0];
			return result != null ? result : "";
		}
	}

	public static long getTimestamp(String snowFlakeId) {
		String[] parts = splitId(snowFlakeId);
		if (parts == null) {
			throwParseError(snowFlakeId, null);
			throw new RuntimeException();
		} else {
			return Long.parseLong(parts[2]);
		}
	}

	private static String[] splitId(String snowFlakeId) {
		// split drops trailing empty parts, so "a:1:2:" gives three parts and is rejected.
		String[] parts = snowFlakeId.split(":");
		if (parts.length != 4) {
			return null;
		} else {
			for (String part: parts) {
				if (part == null) {
					return null;
				}
			}
			try {
				// The worker part must fit in an int, so "a:3000000000:5:1" is rejected.
				Integer.parseInt(parts[1]);
				Long.parseLong(parts[2]);
				Long.parseLong(parts[3]);
				return parts;
			} catch (Throwable e) {
				return null;
			}
		}
	}

	public static boolean isValid(String snowFlakeId) {
		return splitId(snowFlakeId) != null;
	}

}
