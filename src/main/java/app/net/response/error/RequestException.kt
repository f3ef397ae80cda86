/*
 * Raised by RequestConfig.create when a parameter class lacks a usable url; NetRequest reports it
 * to callbacks as code -470.
 */
package app.net.response.error

open class RequestException(message: String) : Exception(message) {
}
