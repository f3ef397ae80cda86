/*
 * Defines the six order operations the repository delegates to. Each one takes a typed request
 * object and a matching callback, returns nothing, and reports its outcome only through that
 * callback.
 */
package app.order.repo.remote

import app.order.repo.callback.CreateOrderCallback
import app.order.repo.callback.ListCallback
import app.order.repo.callback.MapCallback
import app.order.repo.callback.OrderCallback
import app.order.repo.callback.PaymentCallback
import app.order.repo.callback.ResultCallback
import app.pay.model.request.CoinBalanceRequest
import app.pay.model.request.CoinOrderCreate
import app.pay.model.request.CoinRecordRequest
import app.pay.model.request.CoinTransferRequest
import app.pay.model.request.PaymentOrderAck
import app.pay.model.request.PaymentOrderCreate

interface OrderDataSource {
    fun sendPayment(requestParams: PaymentOrderAck, callback: PaymentCallback)

    fun createOrder(requestParams: PaymentOrderCreate, callback: CreateOrderCallback)

    /**
     * createAndPay calls this first and passes the id from the returned OrderData into payOrder.
     */
    fun queryOrder(requestParams: CoinOrderCreate, callback: OrderCallback)

    fun payOrder(requestParams: CoinTransferRequest, callback: MapCallback)

    fun cancelOrder(requestParams: CoinBalanceRequest, callback: ResultCallback)

    fun listOrders(requestParams: CoinRecordRequest, callback: ListCallback)
}
