/*
 * A single shared facade for coin record, exchange and balance requests. initialize stores the
 * context once and hands the shared repository to InnerFinanceCenter. Each request method forwards
 * to one repository call and re-posts success or failure through a main-looper Handler, so
 * callers' callbacks always run on the UI thread. The repository is created lazily on first use,
 * so these request methods do not depend on initialize having run.
 */
package finance

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.order.repo.OrderRepository
import app.order.repo.callback.ListCallback
import app.order.repo.callback.MapCallback
import app.order.repo.callback.ResultCallback
import app.pay.model.CoinExchange
import app.pay.model.request.CoinBalanceRequest
import app.pay.model.request.CoinRecordRequest
import app.pay.model.coin.CoinListResponse
import app.pay.model.coin.CoinRecordPage
import app.order.repo.remote.OrderRemoteDataSource
import app.log.Logger

class FinancialCenter private constructor() {

    companion object{
        /**
         * lazy uses synchronized initialization by default, so all threads get the same instance.
         */
        val instance by lazy {
            FinancialCenter()
        }
    }

    /**
     * Non-null once initialize has run, which makes it the already-initialized flag.
     */
    private var context: Context? = null
    private val uiThreadHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * The single repository shared by this facade and InnerFinanceCenter.
     */
    private val repository by lazy {
        OrderRepository(OrderRemoteDataSource())
    }

    /**
     * Synchronized so that the check and the assignment cannot interleave; repeated calls keep the
     * first context, log and return.
     */
    @Synchronized
    fun initialize(context: Context){
        if(this.context != null){
            Logger.info("NvwaFinancialCenter", "NvwaFinancialCenter has been initialized!")
            return
        }
        this.context = context

        // Must run before any InnerFinanceCenter request, because its repository field is
        // lateinit.
        InnerFinanceCenter.instance.setRepository(repository)
    }

    /**
     * Backed by repository.listOrders; the CoinRecordPage result is re-posted to the main thread.
     */
    fun requestTransactions(requestParams: CoinRecordRequest, callback: ListCallback){
        repository.listOrders(requestParams, object : ListCallback{
            override fun onSuccess(data: CoinRecordPage) {
                uiThreadHandler.post {
                    callback.onSuccess(data)
                }
            }

            override fun onFailure(code: Int, message: String) {
                uiThreadHandler.post {
                    callback.onFailure(code, message)
                }
            }
        })
    }

    /**
     * Backed by repository.createAndPay and delivers its map result on the main thread.
     */
    fun requestAccounts(requestParams: CoinExchange, callback: MapCallback){
        repository.createAndPay(requestParams, object : MapCallback{
            override fun onSuccess(data: Map<String, Any?>) {
                uiThreadHandler.post {
                    callback.onSuccess(data)
                }
            }

            override fun onFailure(code: Int, message: String) {
                uiThreadHandler.post {
                    callback.onFailure(code, message)
                }
            }
        })
    }

    /**
     * Backed by repository.cancelOrder with a new, empty CoinBalanceRequest; delivers a
     * CoinListResponse.
     */
    fun requestBalance(callback: ResultCallback){
        repository.cancelOrder(CoinBalanceRequest(), object : ResultCallback{
            override fun onSuccess(data: CoinListResponse) {
                uiThreadHandler.post {
                    callback.onSuccess(data)
                }
            }

            override fun onFailure(code: Int, message: String) {
                uiThreadHandler.post {
                    callback.onFailure(code, message)
                }
            }
        })
    }
}
