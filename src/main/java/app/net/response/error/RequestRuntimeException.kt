/*
 * Unchecked exception that carries a message together with its underlying cause.
 */
package app.net.response.error

class RequestRuntimeException(message: String, cause: Throwable) : RuntimeException(
    message,
    cause
)
