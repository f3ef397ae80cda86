/*
 * Empty request whose only content is its coin balance url key.
 */
package app.pay.model.request

import app.net.request.ApiRequest

@ApiRequest(urlKey = "FINANCECENTRE_COIN_BALANCE_GET")
class CoinBalanceRequest {
}
