/*
 * Returns an unresolved address from a host-and-port string, or null when either part is invalid.
 */
package app.tcpping.util

import java.net.InetSocketAddress

/**
 * Parses the radar's "host:port" targets ("[v6]:port" for IPv6 literals) without resolving them.
 */
object SocketAddressUtils {

    @JvmStatic
    fun parse(address: String?): InetSocketAddress? {
        if (address.isNullOrBlank()) {
            return null
        }
        // The last colon is taken, so "[::1]:443" splits into "[::1]" and "443", and then the
        // brackets are stripped.
        val colon = address.lastIndexOf(':')
        // An index of 0 leaves an empty host and -1 means there is no colon; a colon at the very
        // end leaves no port.
        if (colon <= 0 || colon == address.length - 1) {
            return null
        }
        var host = address.substring(0, colon).trim()
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length - 1)
        }
        val port = address.substring(colon + 1).trim().toIntOrNull() ?: return null
        if (host.isEmpty() || port !in 1..65535) {
            return null
        }
        return InetSocketAddress.createUnresolved(host, port)
    }

    @JvmStatic
    fun isValid(address: InetSocketAddress?): Boolean {
        return address != null && !address.hostName.isNullOrEmpty() && address.port in 1..65535
    }
}
