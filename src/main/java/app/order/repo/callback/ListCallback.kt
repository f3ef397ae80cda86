/*
 * Callback delivering one CoinRecordPage from the order listing request.
 */
package app.order.repo.callback

import app.pay.model.coin.CoinRecordPage

interface ListCallback : Callback<CoinRecordPage>
