/*
 * Gives callers one entry point for order operations by forwarding each request and its callback
 * to the injected OrderDataSource. Four methods are straight pass-throughs, while createAndPay
 * chains two data-source calls and builds the second request from the first call's result. Every
 * outcome reaches the caller only through the callback it supplies.
 */
package app.order.repo

import app.order.repo.callback.CreateOrderCallback
import app.order.repo.callback.ListCallback
import app.order.repo.callback.MapCallback
import app.order.repo.callback.OrderCallback
import app.order.repo.callback.PaymentCallback
import app.order.repo.callback.ResultCallback
import app.order.repo.remote.OrderDataSource
import app.pay.model.CoinExchange
import app.pay.model.request.CoinBalanceRequest
import app.pay.model.request.CoinOrderCreate
import app.pay.model.request.CoinRecordRequest
import app.pay.model.request.CoinTransferRequest
import app.pay.model.request.PaymentOrderAck
import app.pay.model.request.PaymentOrderCreate
import app.pay.model.coin.OrderData

class OrderRepository(private val dataSource: OrderDataSource) {

    fun createOrder(requestParams: PaymentOrderCreate, callback: CreateOrderCallback) {
        dataSource.createOrder(requestParams, callback)
    }

    fun requestPayment(requestParams: PaymentOrderAck, callback: PaymentCallback) {
        dataSource.sendPayment(requestParams, callback)
    }

    /**
     * 先创建订单，再用返回的订单 id 发起支付
     */
    fun createAndPay(requestParams: CoinExchange, callback: MapCallback) {
        // The first step sends only the two kinds, so amount and extra are held back until the pay
        // step.
        val createOrderRequest = CoinOrderCreate(requestParams.fromKind, requestParams.toKind)
        // payOrder starts only inside this success branch, so a failure here ends the chain before
        // any payment request is sent.
        dataSource.queryOrder(createOrderRequest, object : OrderCallback {
            override fun onSuccess(data: OrderData) {
                // Combines the original exchange fields with the id taken from the OrderData
                // returned by the first step.
                val payOrderRequest = CoinTransferRequest(requestParams.fromKind, requestParams.amount,
                        requestParams.toKind, data.getId(), requestParams.extra)
                dataSource.payOrder(payOrderRequest, object : MapCallback {
                    override fun onSuccess(data: Map<String, Any?>) {
                        callback.onSuccess(data)
                    }

                    // A failure in either step reaches the caller with that step's own code and
                    // message, with no marker of which step failed.
                    override fun onFailure(code: Int, msg: String) {
                        callback.onFailure(code, msg)
                    }
                })
            }

            override fun onFailure(code: Int, msg: String) {
                callback.onFailure(code, msg)
            }
        })
    }

    fun cancelOrder(requestParams: CoinBalanceRequest, callback: ResultCallback) {
        dataSource.cancelOrder(requestParams, callback)
    }

    fun listOrders(requestParams: CoinRecordRequest, callback: ListCallback) {
        dataSource.listOrders(requestParams, callback)
    }
}
