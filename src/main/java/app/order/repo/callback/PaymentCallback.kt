/*
 * Callback whose success value is nullable, unlike the other callback types.
 */
package app.order.repo.callback

import app.pay.model.coin.BalanceResult

interface PaymentCallback : Callback<BalanceResult?>
