/*
 * Reports a purchase's outcome: confirmed or skipped with its Sku and Purchase, or failed with a
 * code and message.
 */
package store.google.listener

import com.android.billingclient.api.Purchase
import app.payment.google.params.Sku

interface PurchaseCallback {

    fun onPurchaseConfirmed(sku: Sku, purchase: Purchase)

    fun onPurchaseSkipped(sku: Sku, purchase: Purchase)

    fun onFailed(code: Int, msg: String)
}
