/*
 * Purchase record whose JSON keys are fixed by @SerializedName, so renaming a Kotlin property
 * keeps the same keys; skuId is read from and written to the product_id key, not a sku key.
 */
package app.pay.model

import com.google.gson.annotations.SerializedName

open class PurchaseRecord(@SerializedName("purchase_time") val purchaseTime : String
                 , @SerializedName("acknowleged") val acknowleged: Boolean
                 , @SerializedName("purchase_state") val purchaseState: Int
                 , @SerializedName("purchase_token") val purchaseToken: String
                 , @SerializedName("google_order_id") val googleOrderId: String
                 , @SerializedName("obfuscated_account_id") val obfuscatedAccountId: String
                 , @SerializedName("obfuscated_profile_id") val obfuscatedProfileId: String
                 , @SerializedName("product_id") val skuId: String
)
