/*
 * Marks a request parameter class with its url config key, a fallback url and a content type, read
 * by RequestConfig.create.
 */
package app.net.request

import app.network.NetworkManager

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ApiRequest(val urlKey: String,
                            val backupUrl: String = "",
                            val contentType: NetworkManager.BuildType = NetworkManager.BuildType.JSON)
