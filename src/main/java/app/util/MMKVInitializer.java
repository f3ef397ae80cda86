/*
 * Initializes MMKV for the process under a class-level lock, and treats a non-null root directory
 * as a sign that setup has already happened. It first initializes with a loader that calls
 * System.loadLibrary and falls back to the library's default initialize if that throws. It then
 * registers a handler that discards damaged data and forwards MMKV's log lines to Logger by level.
 * It returns true when the setup branch completes and false when the root directory was already
 * set or an outer step threw.
 */
package app.util;

import android.content.Context;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVHandler;
import com.tencent.mmkv.MMKVLogLevel;
import com.tencent.mmkv.MMKVRecoverStrategic;

import app.log.Logger;

public class MMKVInitializer {

    public synchronized static boolean init(Context context) {
        try {
            // A later call sees the root directory already set, skips setup, and returns false
            // rather than initializing twice.
            if (MMKV.getRootDir() == null) {
                try {
                   MMKV.initialize(context, new MMKV.LibLoader() {
                       @Override
                       public void loadLibrary(String s) {
                           System.loadLibrary(s);
                       }
                   });
                } catch (Throwable e) {
                    // A failure of the custom-loader path is logged only at info level before the
                    // plain initialize is tried; a failure of that second attempt is logged but
                    // does not stop the handler registration below.
                    Logger.info(String.format("使用ReLinker方式初始化MMKV失败, 将使用兼容方式进行初始化, e = %s", e));
                    try {
                        MMKV.initialize(context);
                    } catch (Throwable throwable) {
                        Logger.error(String.format("MMKV初始化失败, e=%s", throwable));
                    }
                }
                MMKV.registerHandler(new MMKVHandler() {
                    @Override
                    public MMKVRecoverStrategic onMMKVCRCCheckFail(String s) {
                        // OnErrorDiscard tells MMKV to drop the file's damaged contents instead of
                        // trying to recover them; length errors below get the same choice.
                        return MMKVRecoverStrategic.OnErrorDiscard;
                    }

                    @Override
                    public MMKVRecoverStrategic onMMKVFileLengthError(String s) {
                        return MMKVRecoverStrategic.OnErrorDiscard;
                    }

                    @Override
                    public void mmkvLog(MMKVLogLevel c0, String file, int lineNumber, String s, String s2) {
                        // Switching on a null enum would throw a NullPointerException, so a null
                        // level is dropped here. Levels with no case below are formatted but not
                        // logged.
                        if(c0 == null) {
                            return;
                        }
                        String msg = String.format("MMKV LOG:  file=%s, line=%s, func=%s, msg=%s",
                                file,
                                lineNumber,
                                s,
                                s2
                        );

                        switch (c0) {
                            case LevelDebug:
                                Logger.debug(msg);
                                break;
                            case LevelInfo:
                                Logger.info(msg);
                                break;
                            case LevelWarning:
                                Logger.warn(msg);
                                break;
                            case LevelError:
                                Logger.error(msg);
                                break;
                        }
                    }

                    @Override
                    public boolean wantLogRedirecting() {
                        // Returning true makes MMKV send its log output through mmkvLog above.
                        return true;
                    }
                });
                return true;
            }
        } catch (Throwable throwable) {
            // Throwables from the outer steps, such as getRootDir or registerHandler, end up here,
            // are logged as a warning, and make the method return false.
            TrackerLog.logWarn("mmkv init failed: " + throwable);
        }
        return false;
    }
}
