/*
 * Reports how many bytes can be written under a path, creating the directory first and returning 0
 * if that fails. With a context on API 26+ it asks StorageManager for allocatable bytes on the
 * path's volume. In every other case, including an IOException, it uses File.getUsableSpace.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;

public class StorageSpace {
    public static long getAvailableBytes(String path, Context context) {
        File file = new File(path);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                return 0;
            }
        }

        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager != null) {
                try{
                    return storageManager.getAllocatableBytes(storageManager.getUuidForPath(file));
                } catch (IOException ignored) {

                }
            }
        }

        return file.getUsableSpace();
    }
}
