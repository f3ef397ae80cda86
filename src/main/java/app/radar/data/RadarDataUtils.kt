/*
 * Builds the shared task id and the Gson JSON payload of probe reports, plus string-to-number
 * helpers that fall back to a default.
 */
package app.radar.data

import com.google.gson.Gson

/**
 * Builds the report fields the probe tasks share: the task id and the radar_data JSON.
 */
object RadarDataUtils {
    private val gson = Gson()

    /**
     * The run's start tag, the probe kind and the probe's number, e.g. "1700000000000_tcpping_2".
     */
    @JvmStatic
    fun makeTaskId(parentTaskTag: String?, taskIndex: Int, mode: String): String {
        // A null tag gives an id that starts with the underscore, e.g. "_tcpping_2".
        return "${parentTaskTag ?: ""}_${mode}_$taskIndex"
    }

    @JvmStatic
    fun toRadarData(data: Any?): String? {
        return if (data == null) null else gson.toJson(data)
    }
}

fun String.toIntOrDefault(default: Int = 0): Int = trim().toIntOrNull() ?: default

fun String.toFloatOrDefault(default: Float = 0f): Float = trim().toFloatOrNull() ?: default
