/*
 * Logs any value at info level under a fixed tag when CompressConfig enables logging; null logs as
 * "null".
 */
package image.compress.log

import android.util.Log
import image.compress.CompressConfig

object CompressLog {

    @JvmStatic
    fun log(logMessage: Any?) {
        if (!CompressConfig.logConfig.isEnabled) {
            return
        }

        Log.i("flutter_image_compress", "${logMessage?.toString() ?: "null"}")
    }
}
