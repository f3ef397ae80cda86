/*
 * Logging entry point for chat data code. Each method returns at once when LogConfig reports
 * logging disabled, so message text is built only when it will be written. Output goes to the
 * LogConfig logger under the Im_Data tag, prefixed with class and method names.
 */
package im.chat.util;

import app.chat.log.LogConfig;

import java.util.Collection;
import java.util.List;

public class ImLog {

    public static boolean isLogEnabled() {
        return LogConfig.isEnabled();
    }

    public static void logDebug(String clazz, String methodName, String debugInfo) {
        if (!isLogEnabled()) {
            return;
        }
        LogConfig.getLogger().debug("Im_Data", "className: " + clazz + " methodName: " + methodName + " str: " + debugInfo);
    }

    public static void logInfo(String clazz, String methodName, String debugInfo) {
        if (!isLogEnabled()) {
            return;
        }
        LogConfig.getLogger().info("Im_Data", "className: " + clazz + " methodName: " + methodName + " str: " + debugInfo);
    }

    /**
     * A null object is logged as empty instead of having toString called on it.
     */
    public static<T> void logObject(String clazz, String methodName, T object) {
        if (!isLogEnabled()) {
            return;
        }
        if (object == null) {
            LogConfig.getLogger().debug("Im_Data", "className: " + clazz + " methodName: " + methodName + " Object: is empty");
            return;
        }
        LogConfig.getLogger().debug("Im_Data", "className: " + clazz + " methodName: " + methodName + " Object: " + object.toString());
    }



    /**
     * Elements are joined with no separator, each by its toString; a null or empty list logs a
     * fixed empty note instead.
     */
    public static void logList(String clazz, String methodName, List dataList) {
        if (!isLogEnabled()) {
            return;
        }
        if (isEmpty(dataList)) {
            LogConfig.getLogger().debug("Im_Data", "className: " + clazz + " methodName: " + methodName + " dataList is empty");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object data: dataList) {
            sb.append(data.toString());
        }

        LogConfig.getLogger().debug("Im_Data", "className: " + clazz + " methodName: " + methodName + " data: " + sb.toString());
    }

    /**
     * True for null as well as for an empty collection.
     */
    public static <V> boolean isEmpty(Collection<V> messageBlocks) {
        return messageBlocks == null || messageBlocks.isEmpty();
    }
}
