/*
 * Resolves one private app directory for building log archives and returns its absolute path,
 * creating the directory on demand.
 */
package app.core.log.upload.util;

import android.content.Context;

import java.io.File;

/**
 * Where the log archives are built. It is the app's own "log_upload" directory (app_log_upload),
 * outside files/ and cache/, so it lies outside every log directory that gets collected and an
 * archive is never zipped into itself.
 */
public final class LogDirectories {
    private LogDirectories() {
    }

    public static String getLogDirectory(Context context) {
        File dir = context.getDir("log_upload", Context.MODE_PRIVATE);
        // mkdirs returns false without throwing when the directory already exists, so repeat calls
        // are harmless.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
