/*
 * Callback delivering a CoinListResponse from the order cancel request.
 */
package app.order.repo.callback

import app.pay.model.coin.CoinListResponse

interface ResultCallback : Callback<CoinListResponse>
