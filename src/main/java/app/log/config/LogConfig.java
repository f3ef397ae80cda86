/*
 * Holds the logger's settings as public fields with no logic of their own. The boxed fields
 * (Integer, Boolean) can be null, which tells an unset value apart from a real zero or false,
 * while enabled and level always hold a value.
 */
package app.log.config;

/**
 * Settings of the app logger. MainApplication fills the first group, the Dart side (inke_log init)
 * the second; a field left null or empty falls back to the first group or the logger's default.
 */
public class LogConfig {
    public String name;
    public String tag;
    public boolean enabled = true;
    /** Lowest level written, as android.util.Log numbers them (2 = VERBOSE ... 6 = ERROR). */
    public int level = 2;

    public String bizName;
    public String cachePath;
    /** The directory the log files go to. */
    public String logPath;
    public Integer logLevel;
    public String namePrefix;
    public Boolean showLog;
    /** Largest size of one log file, in MiB; a larger day starts a new file. */
    public Integer maxLogSize;
}
