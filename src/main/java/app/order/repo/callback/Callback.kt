/*
 * Async result contract: data on success, otherwise a code and a message.
 */
package app.order.repo.callback

interface Callback<T> {
    fun onSuccess(data: T)
    fun onFailure(code: Int, msg: String)
}
