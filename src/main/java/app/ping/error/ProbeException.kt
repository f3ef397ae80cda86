package app.ping.error

/**
 *  探测错误
 */
class ProbeException(message: String) : RuntimeException(message)
