/*
 * Builds a GET request config by resolving the configured url against the app's base url and
 * appending the parameters as query parameters; no body is set.
 */
package app.net.request

import app.atom.model.AtomSdk
import app.json.JsonUtils
import app.net.response.buildUrl

class UrlRequestBuilder {
    fun buildRequest(params: Any, config: RequestConfig): app.net.model.RequestConfig {
        val url = config.url
        val requestUrl = buildUrl(url, AtomSdk.getAppEnv().baseUrl)
        val reqUrl = if (params is JsonRequest) {
            // The json text is parsed into a map, so its top-level entries become query
            // parameters; other objects go through the Any overload of buildUrl, which serialises
            // them with Gson.
            buildUrl(requestUrl, JsonUtils.getGson().fromJson(params.json, HashMap::class.java))
        } else {
            buildUrl(requestUrl, params)
        }
        return app.net.model.RequestConfig().apply {
            this.reqUrl = reqUrl
            buildType = config.contentType
        }
    }
}
