/*
 * Lets subclasses override only what they need: both purchase callbacks default to doing nothing,
 * leaving onFailed as the one required method.
 */
package store.google.listener

import com.android.billingclient.api.Purchase
import app.payment.google.params.Sku

abstract class PurchaseListener : PurchaseCallback {

    /**
     * 凭证发放成功，订单确认成功
     */
    override fun onPurchaseConfirmed(sku: Sku, purchase: Purchase) {
    }

    /**
     * 凭证生成成功，订单确认受理，使用订单号
     * 此方法不代表购买成功
     */
    override fun onPurchaseSkipped(sku: Sku, purchase: Purchase) {
    }
}
