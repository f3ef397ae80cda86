/*
 * Open base type that carries only a product id, which PaymentOrderCreate uses as its
 * google_detail.
 */
package app.pay.model

open class Product(val product_id: String)
