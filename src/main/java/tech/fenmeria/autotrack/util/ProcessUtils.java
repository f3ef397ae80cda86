/*
 * Finds the name of the running process so callers can tell whether code runs in the app's main
 * process. getProcessName first asks the framework: Application.getProcessName on API 28+, and
 * otherwise a reflective call to ActivityThread.currentProcessName. If that gives null or an empty
 * string, it reads /proc/self/cmdline instead. isMainProcess compares the result with the package
 * name, which Android uses as the main process name by default.
 */
package tech.fenmeria.autotrack.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class ProcessUtils {


    public static String getProcessName(Context context) {
        String processName = getCurrentProcessName(context);
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        return readProcessNameFromProc();

    }

    @SuppressLint("PrivateApi")
    public static String getCurrentProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }

        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread", true,
                    Application.class.getClassLoader());
            @SuppressLint("DiscouragedPrivateApi") Method methodCurrentProcessName =
                    activityThread.getDeclaredMethod("currentProcessName");
            methodCurrentProcessName.setAccessible(true);
            Object object = methodCurrentProcessName.invoke(null);
            // Any result that is not a CharSequence, null included, returns null so that
            // getProcessName falls back to /proc.
            if (!(object instanceof CharSequence)) {
                return null;
            }
            return object.toString();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }



    public static String readProcessNameFromProc() {
        int bufferSize = 256;
        byte[] buffer = new byte[bufferSize];
        FileInputStream stream = null;
        int len;
        String processName;
        try {
            stream = new FileInputStream("/proc/self/cmdline");
            int oneByte;
            int count = 0;
            // cmdline holds NUL-separated arguments, and the first one is the process name. The
            // loop stops when read returns 0 (a NUL byte) or -1 (end of file), and it keeps at
            // most 256 bytes.
            while ((oneByte = stream.read()) > 0 && count < bufferSize) {
                buffer[count] = (byte) oneByte;
                count++;
            }
            len = count;
            // An empty first argument returns null rather than an empty string.
            if (len <= 0) {
                if (null != stream) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            Charset charset = Charset.forName("UTF-8");
            processName = new String(buffer, 0, len, charset);
        } catch (Throwable e) {
            e.printStackTrace();
            processName = null;
        } finally {
            try {
                if (null != stream) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return processName;
    }


    public static boolean isMainProcess(Context context) {
        final String name1 = context.getPackageName();
        final String name2 = getProcessName(context);
        // TextUtils.equals treats two nulls as equal; a null process name compared with a non-null
        // package name gives false.
        return TextUtils.equals(name1, name2);
    }
}
