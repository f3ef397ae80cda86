package app.pay.callback

import app.order.repo.callback.Callback
import app.pay.model.coin.BalanceResult

/**
 * The BalanceResult callback of a payment; the result may be null when the server sends no body.
 */
interface PurchaseResultListener : Callback<BalanceResult?>
