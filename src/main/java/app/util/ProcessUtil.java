/*
 * Works out the running process's name. getCurrentProcessName first asks the framework:
 * Application.getProcessName on API 28+, or a reflective call to ActivityThread.currentProcessName
 * on older versions. It reads /proc/self/cmdline only when that gives null or an empty string.
 * Both helpers log failures and return null instead of throwing.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class ProcessUtil {
    /**
     * 获取当前进程名接口
     */
    public static String getCurrentProcessName(Context context) {
        String processName = getProcessNameReflectively(context);
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        return readCmdlineProcessName();
    }

    /**
     * 使用反射获取当前进程名
     */
    @SuppressLint({"PrivateApi", "DiscouragedPrivateApi"})
    public static String getProcessNameReflectively(Context context) {
        // API 28 offers a public method, so reflection is used only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        String processName = null;
        try {
            @SuppressLint("PrivateApi") Class<?> activityThreadClass =
                    Class.forName("android.app.ActivityThread", true, Application.class.getClassLoader());
            Method method = activityThreadClass.getDeclaredMethod("currentProcessName", new Class[0]);
            method.setAccessible(true);
            Object result = method.invoke(null, new Object[0]);
            // A null or non-CharSequence result leaves processName null, which sends
            // getCurrentProcessName to the cmdline fallback.
            if (result instanceof CharSequence) {
                processName = result.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return processName;
    }

    /**
     * 从/proc/self/cmdline中读取进程名
     */
    public static String readCmdlineProcessName() {
        FileInputStream in = null;
        String processName = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            byte[] buffer = new byte[256];
            int len = 0;
            int b;
            // cmdline holds NUL-separated arguments, so reading stops at the first 0 byte, at end
            // of stream (-1), or after 256 bytes. For example, the bytes "app:worker\0--flag" give
            // "app:worker".
            while ((b = in.read()) > 0 && len < buffer.length) {
                buffer[len++] = (byte) b;
            }
            // An empty file, or one that starts with a NUL byte, leaves processName null.
            if (len > 0) {
                processName = new String(buffer, 0, len, Charset.forName("UTF-8"));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return processName;
    }
}
