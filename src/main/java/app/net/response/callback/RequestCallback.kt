/*
 * Receives request results: onSuccess gets the parsed data, possibly null, and the raw response,
 * and onError gets a code, a message and a raw response that is null when no body was received.
 */
package app.net.response.callback

import app.net.response.RawResponse

interface RequestCallback<T> {
    fun onSuccess(data: T?, response: RawResponse)
    fun onError(errorCode: Int, msg: String, response: RawResponse?)
}
