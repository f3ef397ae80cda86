/*
 * A singleton that registers one push callback with PushFacade at most once per process. Its
 * onMessage turns every delivered message into a LogUploadManager query, and the other two
 * callbacks do nothing.
 */
package push.uploader

import android.content.Context
import app.log.Logger
import app.logupload.LogUploadManager
import app.push.PushCallback
import app.push.PushFacade
import org.json.JSONObject

/**
 * Joins push to the log uploader: once connected, every pass-through push makes the log uploader
 * ask its status URL whether the server wants the logs (status 1 starts an upload). Notification
 * taps are left to the other callbacks.
 */
object PushUploader {

    /**
     * Guarded by the synchronized connect, so two racing calls cannot both add the callback.
     */
    private var connected = false

    private val callback = object : PushCallback {
        override fun onNotify(context: Context, source: Int, reason: String) {
        }

        override fun onIntercept(context: Context, source: Int, message: JSONObject): Boolean {
            return false
        }

        override fun onMessage(context: Context, source: Int, message: JSONObject) {
            Logger.info("PushUploader", "push received, querying log fetch task")
            // The message content is not read; every message triggers the same query.
            LogUploadManager.getInstance().queryFetchTask()
        }
    }

    /**
     * Adds the push callback once; later calls do nothing.
     */
    @JvmStatic
    @Synchronized
    fun connect() {
        if (connected) {
            return
        }
        connected = true
        PushFacade.getInstance().addCallback(callback)
    }
}
