/*
 * Base for parameter objects that carry ready-made JSON text; the builders parse json instead of
 * serialising the object's fields.
 */
package app.net.request

open class JsonRequest {
    var json: String? = null
        private set
}
