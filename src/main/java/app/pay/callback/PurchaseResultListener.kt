package app.pay.callback

import app.order.repo.callback.Callback
import app.pay.model.coin.BalanceResult

/**
 * Adds onBalanceResult on top of the BalanceResult callback it extends.
 */
interface PurchaseResultListener : Callback<BalanceResult> {

    fun onBalanceResult(result: BalanceResult)
}
