/*
 * Declares a paired open and close contract for a resource.
 */
package app.util.resource

interface Resource {
    fun open()
    fun close()
}
