/*
 * Appends a request entity to a URL as query parameters. appendParams passes maps on directly and
 * turns other objects into a HashMap by way of a Gson JSON round trip, then appendMapParams
 * converts the entries to strings for UrlHelper.appendQueryParams.
 */
package com.ralmevia.sq_im_plugin.http

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal fun appendParams(url: String?, reqEntity: Any?): String {
    when {
        // A blank URL yields an empty string whatever the entity is.
        url.isNullOrBlank() -> {
            return ""
        }
        reqEntity == null -> {
            return url
        }
        reqEntity is Map<*, *> -> {
            return appendMapParams(url, reqEntity)
        }
        else -> {
            // Any other object is flattened through its JSON form
            return appendMapParams(
                url,
                Gson().fromJson<HashMap<String, Any>>(
                    Gson().toJson(reqEntity),
                    object : TypeToken<HashMap<String, Any>>() {}.type
                )
            )
        }
    }
}


internal fun appendMapParams(url: String?, reqEntity: Map<*, *>?): String {
    return when {
        url.isNullOrBlank() -> {
            ""
        }
        reqEntity == null -> {
            url
        }
        // Null keys and values are dropped and the rest keep insertion order, e.g. {a=1, b=null}
        // passes only a=1.
        reqEntity.isNotEmpty() -> {
            val reqParas = LinkedHashMap<String, String>()
            for ((entryKey, value) in reqEntity) {
                if (entryKey != null && value != null) {
                    reqParas[entryKey.toString()] = value.toString()
                }
            }

            // A null result from UrlHelper becomes an empty string.
            UrlHelper.appendQueryParams(url, reqParas) ?: ""
        }

        else -> {
            url
        }
    }
}
