/*
 * Identifies the device's ROM family by probing vendor system properties in a fixed order. It
 * builds a DeviceInfo with brand, model, ROM name and version, which is kept for the process.
 * Properties are read by reflection on android.os.SystemProperties.get, falling back to the
 * getprop shell command when that gives an empty value. Each key's result is cached in propCache
 * under cacheLock.
 */
package p.a.e.e.push.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class RomInfoProvider {

	/**
	 * Empty results are cached too, so an absent property is not queried again.
	 */
	private static final Map<String, String> propCache = new HashMap<>();
	private static final Object cacheLock = new Object();

	private static Pair<String, String> detectRom() {
		Map<String, String> props = PairUtils.mapOf(
				PairUtils.pairOf("ro.build.version.emui", "EMUI"),
				PairUtils.pairOf("ro.miui.ui.version.name", "MIUI"),
				PairUtils.pairOf("ro.build.version.opporom", "OPPO"),
				PairUtils.pairOf("ro.vivo.os.version", "VIVO")
		);
		// Iteration follows insertion order (EMUI, MIUI, OPPO, VIVO) and the first non-empty value
		// wins. Example: "ro.miui.ui.version.name" = "V12" gives ("MIUI", "V12"). With none set on
		// API 30 the result is ("ANDROID", "V30").
		for (Map.Entry<String, String> entry : props.entrySet()) {
			String key = entry.getKey();
			String name = entry.getValue();
			String value = getProperty(key);
			if (!TextUtils.isEmpty(value)) {
				return PairUtils.pairOf(name, value);
			}
		}
		return PairUtils.pairOf("ANDROID", "V" + Build.VERSION.SDK_INT);
	}

	private static volatile DeviceInfo deviceInfo;

	public static DeviceInfo getDeviceInfo() {
		// Check-then-set without a lock, so concurrent first callers may each build and publish an
		// instance.
		if (deviceInfo != null) {
			return deviceInfo;
		}
		String brand = Build.BRAND;
		String model = Build.MODEL;
		Pair<String, String> rom = detectRom();
		String romId =rom.first;
		String romVersion =rom.second;

		DeviceInfo info = new DeviceInfo(brand, model, romId, romVersion);
		deviceInfo =  info;
		return deviceInfo;
	}

	private static String readGetprop(String key) {
		BufferedReader bf = null;
		try {
			Process proces = Runtime.getRuntime().exec("getprop " + key);
			// Waits for the command to exit before reading. Only the first output line is
			// returned, and readLine gives null if there is no output.
			proces.waitFor();
			bf = new BufferedReader(new InputStreamReader(proces.getInputStream()), 1024);
			return bf.readLine();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(InterruptedException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(bf);
		}
		return "";
	}

	private static String readSystemProperty(String key) {
		try {
			Method method = Class.forName("android.os.SystemProperties")
					.getMethod("get", String.class, String.class);
			// Passing "" as the default makes an absent property come back empty.
			return (String) method.invoke(null, key, "");
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return "";
	}


	public static String getProperty(String key) {
		synchronized(cacheLock) {
			if (propCache.containsKey(key)) {
				return propCache.get(key);
			}
		}
		// Reading happens outside the lock, so two threads may query the same key at once; the
		// later put wins.
		String value = readSystemProperty(key);
		if (TextUtils.isEmpty(value)) {
			value = readGetprop(key);
		}
		synchronized(cacheLock) {
			propCache.put(key, value);
			return value;
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static final class DeviceInfo {

		/**
		 * Set after construction through setSupportOpush, unlike the final fields below.
		 */
		public int support_opush;

		public void setSupportOpush(int support){
			support_opush = support;
		}
		public final String brand;
		public final String model;
		public final String rom;
		public final String version;
		public int support_vivo_intent = 1;

		/**
		 * Private, so instances come only from getDeviceInfo.
		 */
		private DeviceInfo(String brand, String model, String rom, String version) {
			this.brand = brand;
			this.model = model;
			this.rom = rom;
			this.version = version;
		}

	}

}
