/*
 * Single-method callback that delivers one boolean result to its implementer.
 */
package app.pay.callback

interface BooleanListener {

    fun onResult(value: Boolean)
}
