/*
 * Copies a billing Purchase into a PurchaseRecord for the server, tagged with the skuId the caller
 * passes in.
 */
package store.google.mapper

import com.android.billingclient.api.Purchase
import app.pay.model.PurchaseRecord

fun Purchase.toNetRequestModel(skuId: String): PurchaseRecord {

    val time = purchaseTime
    val acknowledged = isAcknowledged
    val state = purchaseState
    val token = purchaseToken
    val order = orderId
    // A purchase without account identifiers yields empty strings for both ids rather than null.
    val accountId = accountIdentifiers?.obfuscatedAccountId ?: ""
    val profileId = accountIdentifiers?.obfuscatedProfileId ?: ""

    // Arguments are positional, so their order must match PurchaseRecord's constructor; the
    // purchase time is sent as its millisecond number in text.
    return PurchaseRecord(
            time.toString(),
            acknowledged,
            state,
            token,
            order,
            accountId,
            profileId,
            skuId
    )
}
