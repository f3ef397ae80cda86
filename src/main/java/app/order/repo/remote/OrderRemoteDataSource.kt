/*
 * Implements OrderDataSource over NetRequest. Each operation sends its request object and wraps
 * the caller's typed callback in a private adapter. The adapters turn NetRequest's
 * RequestCallback, whose onSuccess gets a nullable body plus a RawResponse, into the repository's
 * Callback contract and drop the raw response. Errors pass straight through as onFailure with the
 * same code and message. Some adapters also turn a null or incomplete body into a -500 failure, so
 * their callers only ever receive non-null data.
 */
package app.order.repo.remote

import app.net.NetRequest
import app.net.response.RawResponse
import app.net.response.callback.RequestCallback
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
import app.pay.model.coin.BalanceResult
import app.pay.model.coin.CoinListResponse
import app.pay.model.coin.CoinRecordPage
import app.pay.model.coin.CreateOrderData
import app.pay.model.coin.OrderData

class OrderRemoteDataSource : OrderDataSource {
    /**
     * A new adapter is created for each call, and it holds only the caller's callback.
     */
    override fun sendPayment(requestParams: PaymentOrderAck, callback: PaymentCallback) {
        NetRequest.post(requestParams, PaymentCallbackAdapter(callback))
    }

    override fun createOrder(requestParams: PaymentOrderCreate, callback: CreateOrderCallback) {
        NetRequest.post(requestParams, CreateOrderCallbackAdapter(callback))
    }

    override fun queryOrder(requestParams: CoinOrderCreate, callback: OrderCallback) {
        NetRequest.post(requestParams, OrderCallbackAdapter(callback))
    }

    override fun payOrder(requestParams: CoinTransferRequest, callback: MapCallback) {
        NetRequest.post(requestParams, MapCallbackAdapter(callback))
    }

    /**
     * cancelOrder and listOrders use get, while the other four operations use post.
     */
    override fun cancelOrder(requestParams: CoinBalanceRequest, callback: ResultCallback) {
        NetRequest.get(requestParams, ResultCallbackAdapter(callback))
    }

    override fun listOrders(requestParams: CoinRecordRequest, callback: ListCallback) {
        NetRequest.get(requestParams, ListCallbackAdapter(callback))
    }

    private class PaymentCallbackAdapter(val callback: PaymentCallback) : RequestCallback<BalanceResult> {
        /**
         * Passes a null body through unchanged, which is why PaymentCallback's success type is
         * nullable.
         */
        override fun onSuccess(data: BalanceResult?, meta: RawResponse) {
            callback.onSuccess(data)
        }

        /**
         * In every adapter the possibly null meta is dropped, and code and msg are forwarded
         * unchanged.
         */
        override fun onError(code: Int, msg: String, meta: RawResponse?) {
            callback.onFailure(code, msg)
        }
    }

    private class OrderCallbackAdapter(val callback: OrderCallback) : RequestCallback<OrderData> {
        override fun onSuccess(data: OrderData?, meta: RawResponse) {
            // The safe call makes both a null body and a body without orderId fail with -500. Only
            // a body that carries orderId reaches onSuccess, so the callback never receives null.
            if (data?.orderId == null)
                callback.onFailure(-500, "创建订单成功，但是服务未返回订单信息")
            else
                callback.onSuccess(data)

        }

        override fun onError(code: Int, msg: String, meta: RawResponse?) {
            callback.onFailure(code, msg)
        }
    }

    private class CreateOrderCallbackAdapter(val callback: CreateOrderCallback) : RequestCallback<CreateOrderData> {
        override fun onSuccess(data: CreateOrderData?, meta: RawResponse) {
            // Applies the same orderId check as OrderCallbackAdapter, here to CreateOrderData.
            if (data?.orderId == null)
                callback.onFailure(-500, "创建订单成功，但是服务未返回订单信息")
            else
                callback.onSuccess(data)

        }

        override fun onError(code: Int, msg: String, meta: RawResponse?) {
            callback.onFailure(code, msg)
        }
    }

    private class MapCallbackAdapter(val callback: MapCallback) : RequestCallback<Map<*, *>> {
        override fun onSuccess(data: Map<*, *>?, meta: RawResponse) {
            // 键统一转成字符串
            val map = LinkedHashMap<String, Any?>()
            // A null body yields an empty map rather than a failure, so onSuccess still runs for a
            // successful request.
            if (data != null) {
                for (entry in data.entries) {
                    // Keys go through a string template, so a null key becomes "null". Keys with
                    // equal text collapse, and the later one wins: {1: "a", "1": "b"} becomes
                    // {"1": "b"}. LinkedHashMap keeps the iteration order of the body.
                    map["${entry.key}"] = entry.value
                }
            }
            callback.onSuccess(map)
        }

        override fun onError(code: Int, msg: String, meta: RawResponse?) {
            callback.onFailure(code, msg)
        }
    }

    private class ResultCallbackAdapter(val callback: ResultCallback) : RequestCallback<CoinListResponse> {
        override fun onSuccess(data: CoinListResponse?, meta: RawResponse) {
            // A null body becomes a -500 failure, so ResultCallback never sees null.
            if (data == null)
                callback.onFailure(-500, "服务数据异常")
            else
                callback.onSuccess(data)
        }

        override fun onError(code: Int, msg: String, meta: RawResponse?) {
            callback.onFailure(code, msg)
        }
    }

    private class ListCallbackAdapter(val callback: ListCallback) : RequestCallback<CoinRecordPage> {
        override fun onSuccess(data: CoinRecordPage?, meta: RawResponse) {
            // A null body fails with -500 here as well, before records is touched.
            if (data == null)
                callback.onFailure(-500, "服务返回数据异常，不能为空")
            else {
                // 服务未返回记录时使用空列表
                if (data.records == null) data.records = ArrayList()
                // The page object is changed in place before delivery, so the receiver always gets
                // a non-null records list.
                callback.onSuccess(data)
            }
        }

        override fun onError(code: Int, msg: String, meta: RawResponse?) {
            callback.onFailure(code, msg)
        }
    }

}
