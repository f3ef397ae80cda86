/*
 * Wraps a string that must parse as a JSON object; the init block rejects anything else with an
 * IllegalArgumentException that carries the parse error as its cause.
 */
package com.ralmevia.sq_im_plugin.http

import com.ralmevia.sq_im_plugin.base.ProguardKeep

import org.json.JSONObject

internal open class JsonStrRequestEntity @Throws(IllegalArgumentException::class) constructor(val data: String) :
    ProguardKeep {

    init {
        try {
            JSONObject(data)
        } catch (e: Exception) {
            throw IllegalArgumentException("仅支持JsonObject形式的数据", e)
        }
    }
}
