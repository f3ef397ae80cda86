/*
 * An internal singleton that creates payment orders and sends payment acknowledgements through the
 * repository injected by FinancialCenter.initialize. Unlike FinancialCenter, it does not switch
 * threads: both wrapper classes forward success and failure unchanged, so callbacks run on
 * whatever thread the repository uses.
 */
package finance

import app.order.repo.OrderRepository
import app.order.repo.callback.CreateOrderCallback
import app.order.repo.callback.PaymentCallback
import app.pay.model.request.PaymentOrderAck
import app.pay.model.request.PaymentOrderCreate
import app.pay.model.coin.BalanceResult
import app.pay.model.coin.CreateOrderData

class InnerFinanceCenter private constructor() {
    companion object{
        val instance by lazy {
            InnerFinanceCenter()
        }
    }
    /**
     * Accessing this before setRepository throws UninitializedPropertyAccessException, so both
     * request methods need initialization first.
     */
    private lateinit var repository: OrderRepository

    fun setRepository(repository: OrderRepository){
        this.repository = repository
    }
    /**
     * Sends the PaymentOrderAck through repository.requestPayment.
     */
    fun requestAccountData(requestParams: PaymentOrderAck, callback: PaymentCallback){
        repository.requestPayment(requestParams, PaymentManagerFactory( callback))
    }

    fun requestData(requestParams: PaymentOrderCreate, callback: CreateOrderCallback){
        repository.createOrder(requestParams, CreateOrderCallbackAdapter(callback))
    }

    /**
     * Passes the BalanceResult on as received, including null.
     */
    private class PaymentManagerFactory(
        private val callback: PaymentCallback
    ) : PaymentCallback {
        override fun onSuccess(result: BalanceResult?) {
            callback.onSuccess(result)
        }

        override fun onFailure(code: Int, message: String) {
            callback.onFailure(code, message)
        }

    }

    private class CreateOrderCallbackAdapter(private val callback: CreateOrderCallback) : CreateOrderCallback {
        override fun onSuccess(data: CreateOrderData) {
            callback.onSuccess(data)
        }

        override fun onFailure(code: Int, message: String) {
            callback.onFailure(code, message)
        }
    }
}
