/*
 * Resolves a parameter object's url and content type from its ApiRequest annotation, raising
 * RequestException when no usable url can be found.
 */
package app.net.request

import app.net.response.error.RequestException
import app.network.NetworkManager
import p.a.serviceinfo.ConfigStore

class RequestConfig(var url: String, var contentType: NetworkManager.BuildType) {
    companion object {
        /**
         * Checks run in order: the annotation is present, urlKey is not blank, ConfigStore has a
         * url for the key, otherwise backupUrl; a key with no configured url and an empty
         * backupUrl ends in the last throw.
         */
        fun create(rqParams: Any): RequestConfig {
            // ApiRequest is not marked inherited, so the annotation must sit on the exact runtime
            // class of rqParams.
            val apiRequest = rqParams::class.java.getAnnotation(ApiRequest::class.java)
                ?: throw RequestException("网络请求数据类${rqParams::class.java.canonicalName}必须使用 @Request 注解")
            val urlKey = apiRequest.urlKey
            // Rejects both empty and whitespace-only keys.
            if (urlKey.isNullOrBlank()) {
                throw RequestException("网络请求数据类${rqParams::class.java.canonicalName}的 @Request 注解携带的urlKey不能为空值")
            }
            // Falls back to the annotation's backup url when no url is configured for the key
            var url = ConfigStore.getInstance().getUrl(urlKey)
            if (url.isBlank()) {
                url = apiRequest.backupUrl
            }
            // Reached only when both ConfigStore and backupUrl give a blank url.
            if (url.isBlank()) {
                throw RequestException("serviceInfo 里获取不到 KEY=${urlKey} 对应的url，请联系服务端配置好serviceInfo")
            }
           return RequestConfig(url = url, contentType = apiRequest.contentType)
        }
    }
}
