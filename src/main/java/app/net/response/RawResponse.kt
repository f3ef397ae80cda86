/*
 * Holds the unparsed response body and trace id given to callbacks; headers is a plain constructor
 * parameter, not a property, so it is not kept.
 */
package app.net.response

import okhttp3.Headers

class RawResponse(
    val originStr: String,
    val traceId: String,
    headers: Headers
)
