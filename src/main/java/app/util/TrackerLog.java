/*
 * Sends tracker messages to Logger under one fixed tag. Warn, info and error always log. Trace and
 * debug log only when the tracker has a config with logging enabled.
 */
package app.util;

import app.tracker.AppInfo;
import app.tracker.IkTracker;

import app.log.Logger;

public class TrackerLog {
	public static void logTraceIfEnabled(String content) {
		AppInfo appInfo = IkTracker.getInstance().getConfig();
		// A missing config is treated as logging disabled.
		if (appInfo == null || !appInfo.isLogEnabled()) {
			return;
		}
		Logger.trace("IKTracker", content);
	}

	public static void logWarn(String content) {
		Logger.warn("IKTracker", content);
	}

	public static void logInfo(String content) {
		Logger.info("IKTracker", content);
	}

	public static void logDebugIfEnabled(String content) {
		AppInfo appInfo = IkTracker.getInstance().getConfig();
		if (appInfo == null || !appInfo.isLogEnabled()) {
			return;
		}
		Logger.debug("IKTracker", content);
	}

	public static void logError(String content) {
		Logger.error("IKTracker", content);
	}
}
