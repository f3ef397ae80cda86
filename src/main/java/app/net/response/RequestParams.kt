/*
 * Converts request parameters into query strings or maps by round-tripping objects through Gson
 * JSON.
 */
package app.net.response

import app.json.JsonUtils
import com.google.gson.reflect.TypeToken

/**
 * Blank url gives "", null params give the url unchanged, and non-map objects are serialised and
 * read back as a map, so their JSON field names become the query keys.
 */
fun buildUrl(url: String?, params: Any?): String {
    if (url.isNullOrBlank())
        return ""
    if (params == null)
        return url
    if (params is Map<*, *>) {
        // params is smart-cast to Map here, so this call picks the Map overload instead of
        // recursing.
        return buildUrl(url, params)
    }
    val typeOfCellType = object : TypeToken<HashMap<String, Any?>>() {}.type
    val paramsMap = JsonUtils.getGson().fromJson<HashMap<String, Any?>>(
        JsonUtils.getGson().toJson(params),
        typeOfCellType
    )
    return buildUrl(url, paramsMap)
}

fun buildUrl(url: String?, params: Map<*, *>?): String {
    if (url.isNullOrBlank()) {
        return ""
    }
    if (params.isNullOrEmpty()) {
        return url
    }
    // Only entries with a non-null key and value become query parameters
    val reqParams = mutableMapOf<String, String?>()
    // Values are added with toString, so nested objects appear in their toString form, not as
    // JSON.
    for ((key, value) in params) {
        if (key != null && value != null) {
            reqParams[key.toString()] = value.toString()
        }
    }
    // A null result from appendQueryParams becomes "".
    return UrlHelper.appendQueryParams(url, reqParams) ?: ""
}

/**
 * Rejects Maps; a CharSequence is taken as JSON text and parsed directly, e.g. {"a":"b"} gives
 * {a=b}, while other objects are serialised first.
 */
fun Any.toHashMap(): HashMap<String, Any?> {
    if (this is Map<*, *>) {
        throw IllegalArgumentException("请勿将Map转成Map")
    }
    val originJson = if (this is CharSequence) {
        this.toString()
    } else {
        JsonUtils.getGson().toJson(this)
    }

    val type = object : TypeToken<HashMap<String, Any?>>() {}.type
    return JsonUtils.getGson().fromJson(originJson, type)
}
