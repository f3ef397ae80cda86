/*
 * Implements Logger by forwarding debug and info to Android's Log.
 */
package app.chat.log

import android.util.Log

class AndroidLogger : Logger {

    override fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    override fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }


}
