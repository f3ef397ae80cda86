/*
 * Identifies a product by id and type; server checking defaults to on.
 */
package app.payment.google.params

data class Sku(val skuId: String, val skuType: String, val checkByServer: Boolean = true)
