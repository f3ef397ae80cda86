/*
 * Static helpers for the push module. showNotification builds a notification with
 * DefaultNotificationBuilder and posts it under the notification's own id. buildPendingIntent uses
 * such an id as its request code, so that clicks are routed to PushDispatcher. checkChannel
 * reports problems through logError, which throws in debug mode and only logs otherwise.
 * isMainProcess caches its answer in a static field after the first call.
 */
package p.a.e.e.push.util;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import p.a.e.e.error.PushArgumentException;
import p.a.e.e.image.HttpBitmapLoader;
import p.a.e.e.log.PushLog;
import p.a.e.e.notification.DefaultNotificationBuilder;
import app.log.Logger;
import tech.fenmeria.comm.push.platform.ah.PushDispatcher;
import tech.fenmeria.comm.push.platform.ah.PushNotification;

public class PushUtils {

	/**
	 * Null until isMainProcess first runs. It is not synchronized, so concurrent first calls may
	 * each compute and store it.
	 */
	private static Boolean mainProcess;

	/**
	 * Starts a new, unpooled thread on every call.
	 */
	public static void runInBackground(Runnable runnable) {
		new Thread(runnable).start();
	}

	public static boolean isMainProcess(Context context) {
		if (mainProcess == null) {
			// The main process is named after the package. If getProcessName yields null, equals
			// is false and false is cached for the process lifetime.
			mainProcess = context.getPackageName().equals(getProcessName(context));
		}
		return mainProcess;
	}

	public static boolean areNotificationsEnabled(Context context) {
		//旧版支持库中可能不存在该方法
		try {
			return NotificationManagerCompat.from(context).areNotificationsEnabled();
		}catch (NoSuchMethodError e) {
			// Treated as disabled, so reports then send "off" or 0.
			return false;
		}
	}

	/**
	 * On API 28+ asks Application.getProcessName(); otherwise reads at most 64 bytes of
	 * /proc/self/cmdline, so longer names are cut. If that is empty, it scans running processes
	 * for this pid. It may return null when all fail.
	 */
	private static String getProcessName(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !TextUtils.isEmpty(Application.getProcessName())) {
			return Application.getProcessName();
		}
		String processName = null;
		byte[] buffer = new byte[64];
		try (FileInputStream stream = new FileInputStream("/proc/self/cmdline")) {
			int read = stream.read(buffer);
			// cmdline is NUL-terminated: cut at the first zero byte
			int end = indexOfByte(buffer, (byte) 0);
			// Example: bytes "com.app\0..." give end 7 and the name "com.app". With no zero byte
			// in the 64-byte buffer, the byte count read is used instead.
			processName = new String(buffer, 0, end > 0 ? end : read);
		} catch (IOException e) {
			// fall back to ActivityManager below
		}

		if (TextUtils.isEmpty(processName)) {
			try {
				final int pid = android.os.Process.myPid();
				final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Any failure here, including a null process list, is swallowed by the catch below
				// and leaves processName null.
				for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
					if (procInfo.pid == pid) {
						processName = procInfo.processName;
						break;
					}
				}
			} catch (Throwable t) {
			}
		}
		return processName;
	}

	/**
	 * Linear scan returning the first matching index, or -1 when absent.
	 */
	private static int indexOfByte(final byte[] bytes, final byte b) {
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == b) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * 展示通知
	 */
	public static void showNotification(final Context context, final PushNotification notification) {
		// Building happens outside the try, so builder exceptions reach the caller; only failures
		// of notify are logged.
		Notification n = new DefaultNotificationBuilder(context, new HttpBitmapLoader())
				.build(context, notification);

		try {
			NotificationManagerCompat.from(context).notify(notification.getNotificationId(), n);
		} catch(Exception e) {
			Logger.error("PushUtils", "showNotification:" + e.getMessage());
		}
	}

	private static void logError(String message) {
		// 如果进入了 debug 模式，直接报错
		if (PushLog.isDebugEnabled()) {
			throw new PushArgumentException(message);
		} else {
			Logger.error("LubanComm", message);
		}
	}

	public static boolean isAppInBackground(Context context) {
		// Defaults to true, so a missing ActivityManager or API 20 and below reports the app as in
		// background.
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return isInBackground;
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			if (runningProcesses != null) {
				for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
					if (processInfo != null) {
						// The app counts as foreground only when a process at
						// IMPORTANCE_FOREGROUND lists this package in its pkgList.
						if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							for (String activeProcess : processInfo.pkgList) {
								if (TextUtils.equals(activeProcess, context.getPackageName())) {
									isInBackground = false;
								}
							}
						}
					}
				}
			}
		}
		return isInBackground;
	}


	public static PendingIntent buildPendingIntent(Context context, String data, int notificationId) {
		Intent intent = new Intent(context, PushDispatcher.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("data", data);
		// notificationId is the request code, so each notification gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras of one with the same id; API 31+ also needs a
		// mutability flag.
		return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void checkChannel(Context context, String channelId, String rawData) {
		// An empty id is reported and the lookup is skipped.
		if (TextUtils.isEmpty(channelId)) {
			logError("channel_id不能为空，请检查服务推送数据，原始数据为：" + rawData);
			return;
		}
		NotificationChannel channel = NotificationManagerCompat.from(context).getNotificationChannel(channelId);
		if (channel == null) {
			logError("channel_id为：" + channelId + "，与lubancomm或者luban_laucher初始化时配置的channel信息匹配不上");
		}
	}

	public static boolean isEmptyDeviceId(String deviceId) {
		if (TextUtils.isEmpty(deviceId)) {
			return true;
		}
		// A 36-character all-zero id is treated as missing, the same as null or empty.
		if ("000000000000000000000000000000000000".equals(deviceId)) {
			return true;
		}
		return false;
	}
}
