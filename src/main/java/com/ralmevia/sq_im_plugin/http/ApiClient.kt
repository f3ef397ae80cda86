/*
 * Builds a text request whose URL comes from ConfigStore by service key, adds the app
 * environment's aliased model map as query parameters, posts it through NetworkManager and exposes
 * the outcome as an Observable of RxNetResponse. The network callback passes the raw body to
 * parseResponse, which fills code, errorMsg and data. The error path and the success path both end
 * as one emitted response, so subscribers read the outcome from the response code rather than from
 * onError.
 */
package com.ralmevia.sq_im_plugin.http

import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.ralmevia.sq_im_plugin.http.rsp.RxNetResponse

import app.atom.model.AtomSdk
import app.network.NetworkManager
import p.a.t.callback.ResponseCallback
import app.net.model.RequestConfig
import app.net.response.handler.ResponseHandler
import p.a.serviceinfo.ConfigStore

import okhttp3.Headers

import org.json.JSONObject

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal object ApiClient {

    /**
     *
     * @param serviceInfoKey String 服务对应的key 固定不变的
     * @param rspClazz Class<T> 返回值数据类型
     * @param reqBody HashMap<String, Any>? 用户数据 请填写在body中
     * @return Observable<RxNetResponse<T>> 返回值 封装类
     */
    @JvmStatic
    fun <T> requestData(
        serviceInfoKey: String,
        rspClazz: Class<T>,
        reqBody: Map<String, Any?>?
    ): Observable<RxNetResponse<T>> {

        val config = RequestConfig()
        config.reqUrl = ConfigStore.getInstance().getUrl(serviceInfoKey)

        // The caller's map is copied into a HashMap; a null body stays null.
        config.reqBody = reqBody?.let { HashMap(it) }

        config.buildType = NetworkManager.BuildType.TEXT
        var reqParas = AtomSdk.getAppEnv().atomModel.toAliasedMap()

        reqParas = HashMap(reqParas)

        if (reqParas is JsonStrRequestEntity) {
            config.reqUrl = appendParams(
                config.reqUrl,
                Gson().fromJson(reqParas.data, HashMap::class.java)
            )
        } else {
            config.reqUrl = appendParams(config.reqUrl, reqParas)
        }

        // Each subscription posts once and emits exactly one response, then completes; the work
        // runs on the IO scheduler and delivery is on the Android main thread.
        return Observable.create<RxNetResponse<T>> { subscriber ->
            NetworkManager.getInstance()
                .postForObject(config, object : ResponseCallback<String> {
                    // Transport errors become a response carrying the error code and message, with
                    // data left null.
                    override fun onError(errCode: Int, errMsg: String, traceable: Throwable?) {
                        RxNetResponse<T>().apply {
                            code = errCode
                            errorMsg = errMsg
                        }.also {
                            subscriber.onNext(it)
                            subscriber.onCompleted()
                        }
                    }

                    override fun onResponse(traceId: String, headers: Headers, response: String) {
                        RxNetResponse<T>().apply {
                            parseResponse(response, rspClazz, this)
                        }.also {
                            subscriber.onNext(it)
                            subscriber.onCompleted()
                        }
                    }

                })
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun <T> parseResponse(
        result: String,
        rspClazz: Class<T>,
        response: RxNetResponse<T>
    ) {
        // An empty body leaves the response untouched, so code keeps its default of 0.
        if (!TextUtils.isEmpty(result)) {
            try {

                with(JSONObject(result)) {
                    // A missing dm_error counts as 0, and a missing error_msg becomes "net error"
                    // even on success.
                    response.code = optInt("dm_error", 0)
                    response.errorMsg = optString("error_msg", "net error")

                    if (has("data")) {
                        // Only an object under data is parsed into rspClazz; an array or null
                        // leaves data null.
                        optJSONObject("data")?.let {
                            response.data = JSON.parseObject(it.toString(), rspClazz)
                        }
                    }
                }

            } catch (e: Exception) {
                // Any parsing exception overrides code with PARSE_ERROR and keeps whatever
                // errorMsg was already set.
                response.code = ResponseHandler.PARSE_ERROR
                e.printStackTrace()
            }
        }
    }
}
