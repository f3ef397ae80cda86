/*
 * A single-method listener; both the map and its values may be null.
 */
package referrer.callback

interface AttributionCallback {
    /**
     * 激活收到归因校验后的结果回调
     */
    fun onAttributionData(dataMap: Map<String, Any?>?)
}
