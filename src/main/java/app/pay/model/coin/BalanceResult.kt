/*
 * A base result that carries one nullable sign id, read from inke_sign_id.
 */
package app.pay.model.coin

import com.google.gson.annotations.SerializedName

open class BalanceResult(
    @SerializedName("inke_sign_id")
    var signId: String? = null
)
