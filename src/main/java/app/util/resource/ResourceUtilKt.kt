/*
 * Opens the resource, runs block, then closes it; close runs only after block returns normally.
 */
package app.util.resource

fun Resource.use(block: () -> Unit) {
    this.open()
    block()
    this.close()
}
