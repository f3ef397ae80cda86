/*
 * All methods are static and share one buffer: write filters a line by level, prints it to logcat
 * when console output is on and appends it to the buffer, while flush empties the buffer into the
 * current file. The many overloads differ only in level, tag and formatting, and all end in write.
 */
package app.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.log.config.LogConfig;

/**
 * The app logger: every line goes to logcat and, once {@link #init} has given a directory, into a
 * level-filtered log file there, one file a day ({@code <prefix>_<yyyyMMdd>.log}). Lines are buffered
 * and written out by {@link #flush}, when the buffer grows, and every two seconds.
 */
public final class Logger {

    /** Where the log files are: {@link #path} is the directory. */
    public static final class LogInfo {
        public final String path;

        LogInfo(String path) {
            this.path = path;
        }
    }

    private static final String DEFAULT_TAG = "App";
    private static final int BUFFER_LIMIT = 8 * 1024;

    /**
     * config and logInfo are volatile and each method reads them once into a local, so one call
     * works from a single consistent value.
     */
    private static volatile LogConfig config;
    private static volatile LogInfo logInfo;
    /**
     * Also the lock for every buffer access; flush holds it only while swapping the text out.
     */
    private static final StringBuilder buffer = new StringBuilder();
    private static ScheduledExecutorService flusher;

    private Logger() {
    }

    public static synchronized void init(Context context, LogConfig logConfig, Object unused) {
        // Flushing first writes the lines buffered under the old config and directory before they
        // are replaced.
        flush();
        config = logConfig;
        String dir = logConfig.logPath;
        // An empty or null logPath falls back to files/log under the app's files directory; with
        // no path and no context, logInfo stays null and file logging is off.
        if ((dir == null || dir.isEmpty()) && context != null) {
            dir = context.getFilesDir() + "/log";
        }
        logInfo = dir == null ? null : new LogInfo(dir);
        if (logInfo != null) {
            new File(dir).mkdirs();
        }
        // flusher is only touched inside this synchronized method, so repeated init calls keep one
        // daemon thread, which flushes 2 s after each previous run ends.
        if (flusher == null) {
            flusher = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "app-logger");
                thread.setDaemon(true);
                return thread;
            });
            flusher.scheduleWithFixedDelay(Logger::flush, 2, 2, TimeUnit.SECONDS);
        }
    }

    public static LogConfig getConfig() {
        return config;
    }

    public static LogInfo getLogInfo() {
        return logInfo;
    }

    /** Writes the buffered lines to today's log file. */
    public static void flush() {
        String text;
        // The text is taken and the buffer cleared under the lock, then written outside it, so
        // logging threads never wait on file I/O.
        synchronized (buffer) {
            if (buffer.length() == 0) {
                return;
            }
            text = buffer.toString();
            buffer.setLength(0);
        }
        LogInfo info = logInfo;
        // If file logging is off by now, the lines already taken are dropped.
        if (info == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(currentFile(info.path), true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(DEFAULT_TAG, "log file not written: " + e);
        }
    }

    private static File currentFile(String dir) {
        LogConfig c = config;
        // The prefix is the first non-empty of namePrefix, bizName and name, else "log"; a bizName
        // of "chat" alone gives chat_<yyyyMMdd>.log.
        String prefix = c == null ? null : first(c.namePrefix, c.bizName, c.name);
        String base = (prefix == null ? "log" : prefix) + "_"
                + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // maxLogSize counts megabytes: 2 gives a limit of 2 * 1024 * 1024 = 2097152 bytes, and
        // null or non-positive means no limit.
        long limit = c != null && c.maxLogSize != null && c.maxLogSize > 0 ? c.maxLogSize * 1024L * 1024L : 0;
        File dirFile = new File(dir);
        dirFile.mkdirs();
        File file = new File(dirFile, base + ".log");
        // A missing file has length 0, so the loop stops at the first file under the limit: a full
        // base.log moves writing to base_1.log, then to base_2.log, and so on.
        for (int i = 1; limit > 0 && file.length() >= limit; i++) {
            file = new File(dirFile, base + "_" + i + ".log");
        }
        return file;
    }

    private static String first(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    private static void write(int level, String tag, String msg, Throwable t) {
        LogConfig c = config;
        // logLevel overrides level when set, and with no config every level passes; levels are
        // android.util.Log's, from VERBOSE 2 up to ERROR 6.
        int min = c == null ? Log.VERBOSE : (c.logLevel != null ? c.logLevel : c.level);
        if (level < min) {
            return;
        }
        if (tag == null) {
            // DEFAULT_TAG ends the chain, so the tag is never null.
            tag = c == null ? DEFAULT_TAG : first(c.tag, c.bizName, c.name, DEFAULT_TAG);
        }
        // A null msg becomes "null", and a throwable's stack trace follows on new lines.
        String text = t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t);
        // showLog overrides enabled when set; with no config, logcat output is on.
        boolean console = c == null || (c.showLog != null ? c.showLog : c.enabled);
        if (console) {
            Log.println(level, tag, text);
        }
        // Lines logged while file logging is off, such as before init, go only to logcat and are
        // never buffered.
        if (logInfo == null) {
            return;
        }
        // The level letter indexes "VDIWE" at level - 2, clamped to 0..4: WARN 5 gives index 3,
        // "W", and ASSERT 7 clamps to 4, "E".
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + "VDIWE".charAt(Math.max(0, Math.min(4, level - 2))) + "/" + tag + ": " + text + "\n";
        boolean full;
        synchronized (buffer) {
            buffer.append(line);
            full = buffer.length() >= BUFFER_LIMIT;
        }
        // Flushing outside the lock once the buffer reaches 8 * 1024 characters keeps it bounded
        // between timer runs.
        if (full) {
            flush();
        }
    }

    private static String format(String fmt, Object... args) {
        // Without args, fmt is returned as is, so a message such as "100%" never reaches
        // String.format, which rejects a lone %.
        return args == null || args.length == 0 ? fmt : String.format(Locale.US, fmt, args);
    }

    public static void v(String msg) {
        write(Log.VERBOSE, null, msg, null);
    }

    public static void d(String msg) {
        write(Log.DEBUG, null, msg, null);
    }

    public static void i(String msg) {
        write(Log.INFO, null, msg, null);
    }

    public static void w(String msg) {
        write(Log.WARN, null, msg, null);
    }

    public static void e(String msg) {
        write(Log.ERROR, null, msg, null);
    }

    public static void v(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void trace(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void verbose(String msg) {
        write(Log.VERBOSE, null, msg, null);
    }

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void debug(String msg) {
        write(Log.DEBUG, null, msg, null);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String fmt, Object... args) {
        write(Log.DEBUG, tag, format(fmt, args), null);
    }

    public static void info(String msg) {
        write(Log.INFO, null, msg, null);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void notice(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void report(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void warn(String msg) {
        write(Log.WARN, null, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String fmt, Object... args) {
        write(Log.WARN, tag, format(fmt, args), null);
    }

    public static void error(String msg) {
        write(Log.ERROR, null, msg, null);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void errorf(String tag, String fmt, Object... args) {
        write(Log.ERROR, tag, format(fmt, args), null);
    }

    public static void severe(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void fail(String msg) {
        write(Log.ERROR, null, msg, null);
    }

    public static void exception(Throwable t, String msg) {
        write(Log.ERROR, null, msg, t);
    }

    public static void log(String msg) {
        write(Log.DEBUG, null, msg, null);
    }

    /**
     * A call with two Strings binds to this Object overload, not to the varargs one below, because
     * Java prefers non-varargs methods; such a message is never formatted.
     */
    public static void log(String tag, Object msg) {
        write(Log.DEBUG, tag, String.valueOf(msg), null);
    }

    public static void log(String tag, String fmt, Object... args) {
        write(Log.DEBUG, tag, format(fmt, args), null);
    }
}
