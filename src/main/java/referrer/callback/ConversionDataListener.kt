/*
 * Reports conversion data as a nullable map, or a failure as a nullable string.
 */
package referrer.callback

interface ConversionDataListener {
    /**
     * 激活收到归因数据的回调
     */
    fun onConversionDataSuccess(data: Map<String, Any?>?)

    /**
     * 激活获取归因数据失败的回调
     */
    fun onConversionDataFail(error:String?)
}
