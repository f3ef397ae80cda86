/*
 * Turns a parameter object and its resolved RequestConfig into the network layer's request config,
 * carrying the parameters as a map body.
 */
package app.net.request

import app.atom.model.AtomSdk
import app.net.response.buildUrl
import app.net.response.toHashMap

class BodyRequestBuilder {
    fun buildBodyRequest(params: Any, config: RequestConfig): app.net.model.RequestConfig {
        val reqBody = if (params is JsonRequest) {
            // A JsonRequest's stored json text is parsed into the body; json must be set, or the
            // !! throws NullPointerException.
            params.json!!.toHashMap()
        } else {
            params.toHashMap()
        }
        return app.net.model.RequestConfig().apply {
            val url = config.url
            reqUrl = buildUrl(url, AtomSdk.getAppEnv().baseUrl)
            buildType = config.contentType
            this.reqBody = reqBody
        }
    }
}
