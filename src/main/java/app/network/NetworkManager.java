/*
 * Wraps one shared OkHttp client to send asynchronous GET and POST requests and PUT file uploads,
 * and hands each response to the caller as a string, raw bytes or a parsed model. Every request
 * method first tries to create the client lazily from a stored Context. It then builds a Request
 * from a RequestConfig or BridgeCall, enqueues it, and on the response buffers the whole body
 * before choosing how to decode it. Failures are reported by number: 1005 when there is no client,
 * 1004 when no request could be built, 1001 for a transport or body read failure, 1003 when
 * decoding fails, and 1002 for an upload answered with a non-success status. The client field is
 * shared by all requests, so init, setOkHttpClient or a stored Context must come before any
 * request can succeed.
 */
package app.network;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.json.JsonUtils;
import p.a.t.callback.ProgressResponseCallback;
import p.a.t.callback.RequestListener;
import p.a.t.callback.ResponseCallback;
import app.net.cache.NetworkClientBuilder;
import app.net.model.JsonHolder;
import app.net.model.RequestConfig;
import p.a.t.request.BridgeCall;
import p.a.t.request.LegacyRequestListener;
import p.a.t.request.ProgressCallback;
import p.a.t.request.ProgressRequestBody;
import p.a.t.request.RequestBodyFactory;
import app.base.network.util.AppContextProvider;
import app.base.network.util.GenericTypeResolver;
import app.log.Logger;

/**
 * 一个简单的网络请求工具，基于okHttp
 * 支持GET 与 POST
 * 支持POST下的文件上传
 */
public class NetworkManager {

    /**
     * Eagerly created singleton, and the only instance, since the constructor is private.
     */
    private static final NetworkManager INSTANCE = new NetworkManager();
    /**
     * Null means no client yet. The request methods then report 1005, uploadFile included.
     * Being volatile, a client assigned by init or setOkHttpClient on one thread is visible to the
     * threads issuing requests.
     */
    private volatile OkHttpClient okHttpClient;
    /**
     * Builds the default client in init and adds its interceptors to any client given to
     * setOkHttpClient, so both paths end with the same interceptors in place.
     */
    private final NetworkClientBuilder clientFactory = new NetworkClientBuilder();

    public static NetworkManager getInstance(){
        return INSTANCE;
    }

    /**
     * Private so that getInstance and the shared client field stay the single entry point.
     */
    private NetworkManager(){
        super();
    }

    /**
     * 兼容:初始化第一类okhttp
     */
    private void initFromContext() {
        // Runs only while no client exists. With no stored Context nothing happens, the field
        // stays null, and the calling request method reports 1005.
        if (okHttpClient == null) {
            Context context = AppContextProvider.getContext();
            if (context != null) {
                init(context);
            }
        }
    }


    /**
     * buildRequest handles only GET and POST. A PUT in a RequestConfig reaches its default branch,
     * yields a null request and is reported as 1004. File uploads get their PUT from
     * buildUploadRequest instead.
     */
    public enum HttpMethod{
        GET, POST, PUT
    }

    /**
     * Result channel for post and get. onSuccess receives a byte[], the holder's parsed value or
     * the raw String, depending on needParse and the holder's type. onError receives only the
     * numeric code.
     */
    public interface ResultCallback<T>{
        void onSuccess(T data);
        void onError(int errorCode);
    }

    /**
     * Selects the body factory for POST requests and is ignored for GET. A null buildType on a
     * POST makes the switch in buildRequest throw NullPointerException, which the request methods
     * turn into 1004.
     */
    public enum BuildType {
        FORM_DATA,
        BYTE,
        JSON,
        TEXT
    }

    /**
     * Returns null until init or setOkHttpClient has supplied a client.
     */
    public OkHttpClient getOkHttpClient(){
        return okHttpClient;
    }

    /**
     * 初始化 , 请先调用此方法，再使用各种get post等操作
     * @param context context
     */
    public void init(Context context){
        // A null context is only logged: nothing is stored and no client is built.
        if (context == null){
            Logger.error("context is null.");
            return;
        }

        // The context is stored before the already-initialized check, so a repeated init still
        // replaces the stored Context even though the existing client is kept.
        AppContextProvider.setContext(context);

        if (okHttpClient != null){
            Logger.warn("IKNetworkManager has already been initialized.");
            return;
        }

        okHttpClient = clientFactory.buildClient(context);
    }

    /**
     * Sends a request, defaulting to POST, and reports through a ResultCallback. The HTTP status
     * is not checked, so a 404 or 500 body goes through the same decoding as a 200 and can reach
     * onSuccess.
     */
    public <T extends JsonHolder> void post(RequestConfig config,
                                            final T holder,
                                            final ResultCallback callback){
        initFromContext();
        if (okHttpClient == null){
            //若没有init，则纠正报错
            if (callback != null){
                callback.onError(1005);
            }else {
                Logger.error("please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            // The default is written back into the caller's config, so a config first used here
            // and later passed to get still carries POST.
            if (null == config.reqType) {
                config.reqType = HttpMethod.POST;
            }
            request = buildRequest(config);
        }catch (Throwable e){
            e.printStackTrace();
        }

        if (request == null){
            if (callback != null){
                callback.onError(1004);
            }else {
                Logger.error("request can not be null!");
            }
            return;
        }

        Call call = okHttpClient.newCall(request);

        // OkHttp runs these callbacks on its dispatcher threads, not on the calling thread, so
        // callback code must not assume the caller's thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null){
                    callback.onError(1001);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // With nobody to notify, the response is closed at once so its connection is
                // released.
                if (callback == null){
                    response.close();
                    return;
                }
                // The whole body is read before any decoding. A read that fails part way therefore
                // becomes 1001 instead of a truncated body being parsed.
                if (bufferBody(response) != null) {
                    response.close();
                    callback.onError(1001);
                    return;
                }

                if (config.needParse) {
                    // When the holder's type is byte[], the raw bytes go straight to onSuccess and
                    // holder.parse is never called.
                    if (holder != null && holder.getType() == byte[].class) {
                        byte[] bytes = readBodyBytes(response);
                        callback.onSuccess(bytes);
                    } else {
                        String body = readBodyString(response);
                        // A null holder with needParse set always yields 1003, even when the body
                        // itself is valid.
                        if (holder == null || !holder.parse(body)) {
                            callback.onError(1003);
                        } else {
                            callback.onSuccess(holder.getValue());
                        }
                    }
                } else {
                    String body = readBodyString(response);
                    callback.onSuccess(body);
                }

            }
        });


    }

    /**
     * Same flow and error codes as post, except that a missing reqType defaults to GET and is
     * written back into the config.
     */
    public <T extends JsonHolder> void get(RequestConfig config,
                                           final T holder,
                                           final ResultCallback callback){
        initFromContext();
        if (okHttpClient == null){
            //若没有init，则纠正报错
            if (callback != null){
                callback.onError(1005);
            }else {
                Logger.error("please init IKNetworkManager first!");
            }
            return;
        }


        Request request = null;
        try {
            if (null == config.reqType) {
                config.reqType = HttpMethod.GET;
            }
            request = buildRequest(config);
        }catch (Throwable e){
            e.printStackTrace();
        }

        if (request == null){
            if (callback != null){
                callback.onError(1004);
            }else {
                Logger.error("request can not be null!");
            }
            return;
        }

        Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null){
                    callback.onError(1001);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null){
                    response.close();
                    return;
                }
                if (bufferBody(response) != null) {
                    response.close();
                    callback.onError(1001);
                    return;
                }

                if (config.needParse) {
                    if (holder != null && holder.getType() == byte[].class) {
                        byte[] bytes = readBodyBytes(response);
                        callback.onSuccess(bytes);
                    } else {
                        String body = readBodyString(response);
                        if (holder == null || !holder.parse(body)) {
                            callback.onError(1003);
                        } else {
                            callback.onSuccess(holder.getValue());
                        }
                    }
                } else {
                    String body = readBodyString(response);
                    callback.onSuccess(body);
                }
            }
        });
    }

    /**
     * The decode path is chosen by the callback's generic type argument rather than by a holder.
     * Example: an anonymous ResponseCallback<byte[]> receives raw bytes, a
     * ResponseCallback<String> receives the decoded text, and any other class is built from JSON.
     * The traceId and headers are passed along with the result.
     */
    public <T> void postForObject(RequestConfig config,
                                  final ResponseCallback<T> callback) {
        initFromContext();
        if (okHttpClient == null) {
            //若没有init，则纠正报错
            if (callback != null) {
                callback.onError(1005, "基础网络库未初始化", null);
            } else {
                Logger.error("please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            if (null == config.reqType) {
                config.reqType = HttpMethod.POST;
            }
            request = buildRequest(config);
        } catch (Throwable e) {
            // With a callback, a build failure is reported once with its exception and the method
            // returns. Without one, it is logged and execution falls through to the null check
            // below.
            if (callback != null) {
                callback.onError(1004, "构建request时出现异常", e);
                return;
            } else {
                Logger.error("构建request时出现异常: " + e.toString());
            }
        }

        if (request == null) {
            if (callback != null) {
                callback.onError(1004, "request为空", null);
            } else {
                Logger.error("request can not be null!");
            }
            return;
        }

        Call call = okHttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onError(1001, "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }

                Throwable readError = bufferBody(response);
                if (readError != null) {
                    response.close();
                    callback.onError(1001, "网络请求异常", readError);
                    return;
                }

                // getTraceId never returns null, so callbacks receive an empty string when the
                // header is absent.
                String traceId = getTraceId(response);
                Headers headers = response.headers();

                if (!config.needParse) {
                    String body = readBodyString(response);
                    // The cast is unchecked and erased, so the String is delivered whatever T is.
                    // A mismatched T only fails later, inside the callback's own code.
                    callback.onResponse(traceId, headers, (T) body);
                    return;
                }


                // Only the first resolved type argument is used. When none can be resolved, for
                // example because the callback's class carries no type argument, the result is
                // 1003 and the body is not decoded.
                ArrayList<Class> typeArguments = GenericTypeResolver.resolveTypeArguments(callback);
                if (typeArguments.size() <= 0) {
                    callback.onError(1003, "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                    return;
                }

                Class actualTypeClass = typeArguments.get(0);
                if (actualTypeClass == null) {
                    callback.onError(1003, "无法获取需要解析的泛型类", null);
                    return;
                }

                if (actualTypeClass.equals(byte[].class)) {
                    byte[] bytes = readBodyBytes(response);
                    callback.onResponse(traceId, headers, (T) bytes);
                    return;
                }

                String body = readBodyString(response);
                if (actualTypeClass.equals(String.class)) {
                    callback.onResponse(traceId, headers, (T) body);
                    return;
                }

                // JsonUtils.fromJson returning null is the only parse failure checked here. The
                // message gives no model name, unlike the GET variant.
                Object model = JsonUtils.fromJson(body, actualTypeClass);
                if (model != null) {
                    callback.onResponse(traceId, headers, (T) model);
                } else {
                    callback.onError(1003, "Json解析失败", null);
                }
            }
        });
    }

    /**
     * Same flow as postForObject with GET as the default method. A JSON failure message here also
     * names the target class and the traceId.
     */
    public <T> void getForObject(RequestConfig config,
                                  final ResponseCallback<T> callback) {
        initFromContext();
        if (okHttpClient == null) {
            //若没有init，则纠正报错
            if (callback != null) {
                callback.onError(1005, "基础网络库未初始化", null);
            } else {
                Logger.error("IKNetworkManager has been not initialized!! please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            if (null == config.reqType) {
                config.reqType = HttpMethod.GET;
            }
            request = buildRequest(config);
        } catch (Throwable e) {
            if (callback != null) {
                callback.onError(1004, "构建request时出现异常", e);
                return;
            } else {
                Logger.error("found a exception when building request: " + e.toString());
            }
        }

        if (request == null) {
            if (callback != null) {
                callback.onError(1004, "request为空", null);
            } else {
                Logger.error("request can not be null!");
            }
            return;
        }


        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onError(1001, "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }

                Throwable readError = bufferBody(response);
                if (readError != null) {
                    response.close();
                    callback.onError(1001, "网络请求异常", readError);
                    return;
                }

                String traceId = getTraceId(response);
                Headers headers = response.headers();

                if (!config.needParse) {
                    String body = readBodyString(response);
                    callback.onResponse(traceId, headers, (T) body);
                    return;
                }

                ArrayList<Class> typeArguments = GenericTypeResolver.resolveTypeArguments(callback);
                if (typeArguments.size() <= 0) {
                    callback.onError(1003, "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                    return;
                }

                Class actualTypeClass = typeArguments.get(0);
                if (actualTypeClass == null) {
                    callback.onError(1003, "无法获取需要解析的泛型类", null);
                    return;
                }

                if (actualTypeClass.equals(byte[].class)) {
                    byte[] bytes = readBodyBytes(response);
                    callback.onResponse(traceId, headers, (T) bytes);
                    return;
                }


                String body = readBodyString(response);
                if (actualTypeClass.equals(String.class)) {
                    callback.onResponse(traceId, headers, (T) body);
                    return;
                }

                Object model = JsonUtils.fromJson(body, actualTypeClass);
                if (model != null) {
                    callback.onResponse(traceId, headers, (T) model);
                } else {
                    // Example: with a class com.x.User and a trace header "abc", the message ends
                    // with "解析模型 = com.x.User, traceId = abc".
                    callback.onError(1003, String.format("Json解析失败, 解析模型 = %s, traceId = %s", actualTypeClass.getCanonicalName(), traceId), null);
                }
            }
        });
    }

    /**
     * Like postForObject, but onResponse also receives response.code(). Statuses are not filtered,
     * so a 404 is still decoded and delivered with httpCode 404.
     */
    public <T> void postForObjectWithCode(RequestConfig config,
                                         final ProgressResponseCallback<T> callback) {
        initFromContext();

        if (okHttpClient == null) {
            //若没有init，则纠正报错
            if (callback != null) {
                callback.onError(1005, "基础网络库未初始化", null);
            } else {
                Logger.error("please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            if (null == config.reqType) {
                config.reqType = HttpMethod.POST;
            }
            request = buildRequest(config);
        } catch (Throwable e) {
            if (callback != null) {
                callback.onError(1004, "构建request时出现异常", e);
                return;
            } else {
                Logger.error("构建request时出现异常: " + e.toString());
            }
        }

        if (request == null) {
            if (callback != null) {
                callback.onError(1004, "request为空", null);
            } else {
                Logger.error("request can not be null!");
            }
            return;
        }


        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onError(1001, "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }

                Throwable readError = bufferBody(response);
                if (readError != null) {
                    response.close();
                    callback.onError(1001, "网络请求异常", readError);
                    return;
                }

                String traceId = getTraceId(response);
                int httpCode = response.code();
                Headers headers = response.headers();

                if (!config.needParse) {
                    String body = readBodyString(response);
                    callback.onResponse(traceId, httpCode, headers, (T) body);
                    return;
                }

                ArrayList<Class> typeArguments = GenericTypeResolver.resolveTypeArguments(callback);
                if (typeArguments.size() <= 0) {
                    callback.onError(1003, "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                    return;
                }

                Class actualTypeClass = typeArguments.get(0);
                if (actualTypeClass == null) {
                    callback.onError(1003, "无法获取需要解析的泛型类", null);
                    return;
                }


                if (actualTypeClass.equals(byte[].class)) {
                    byte[] bytes = readBodyBytes(response);
                    callback.onResponse(traceId, httpCode, headers, (T) bytes);
                    return;
                }

                String body = readBodyString(response);
                if (actualTypeClass.equals(String.class)) {
                    callback.onResponse(traceId, httpCode, headers, (T) body);
                    return;
                }

                Object model = JsonUtils.fromJson(body, actualTypeClass);
                if (model != null) {
                    callback.onResponse(traceId, httpCode, headers, (T) model);
                } else {
                    callback.onError(1003, "Json解析失败", null);
                }
            }
        });
    }

    /**
     * GET counterpart of postForObjectWithCode, with the same status-code pass-through and the
     * more detailed JSON failure message.
     */
    public <T> void getForObjectWithCode(RequestConfig config,
                                         final ProgressResponseCallback<T> callback) {
        initFromContext();

        if (okHttpClient == null) {
            //若没有init，则纠正报错
            if (callback != null) {
                callback.onError(1005, "基础网络库未初始化", null);
            } else {
                Logger.error("IKNetworkManager has been not initialized!! please init IKNetworkManager first!");
            }
            return;
        }

        Request request = null;
        try {
            if (null == config.reqType) {
                config.reqType = HttpMethod.GET;
            }
            request = buildRequest(config);
        } catch (Throwable e) {
            if (callback != null) {
                callback.onError(1004, "构建request时出现异常", e);
                return;
            } else {
                Logger.error("found a exception when building request: " + e.toString());
            }
        }

        if (request == null) {
            if (callback != null) {
                callback.onError(1004, "request为空", null);
            } else {
                Logger.error("request can not be null!");
            }
            return;
        }

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onError(1001, "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }

                Throwable readError = bufferBody(response);
                if (readError != null) {
                    response.close();
                    callback.onError(1001, "网络请求异常", readError);
                    return;
                }

                String traceId = getTraceId(response);
                int httpCode = response.code();
                Headers headers = response.headers();

                if (!config.needParse) {
                    String body = readBodyString(response);
                    callback.onResponse(traceId, httpCode, headers, (T) body);
                    return;
                }

                ArrayList<Class> typeArguments = GenericTypeResolver.resolveTypeArguments(callback);
                if (typeArguments.size() <= 0) {
                    callback.onError(1003, "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                    return;
                }

                Class actualTypeClass = typeArguments.get(0);
                if (actualTypeClass == null) {
                    callback.onError(1003, "无法获取需要解析的泛型类", null);
                    return;
                }


                if (actualTypeClass.equals(byte[].class)) {
                    byte[] bytes = readBodyBytes(response);
                    callback.onResponse(traceId, httpCode, headers, (T) bytes);
                    return;
                }

                String body = readBodyString(response);
                if (actualTypeClass.equals(String.class)) {
                    callback.onResponse(traceId, httpCode, headers, (T) body);
                    return;
                }

                Object model = JsonUtils.fromJson(body, actualTypeClass);
                if (model != null) {
                    callback.onResponse(traceId, httpCode, headers, (T) model);
                } else {
                    callback.onError(1003, String.format("Json解析失败, 解析模型 = %s, traceId = %s", actualTypeClass.getCanonicalName(), traceId), null);
                }
            }
        });
    }

    // 读取HTTP返回的字节
    private byte[] readBodyBytes(Response response) {
        // Starts with an empty array, so a null body or a failed read yields zero bytes rather
        // than null.
        byte[] bodyString = new byte[0];

        ResponseBody body = response.body();
        if (body == null) {
            return bodyString;
        }

        try {
            bodyString = body.bytes();
        } catch (IOException | OutOfMemoryError e) {
            Logger.error("获取byteBody异常" + e.toString());
        }
        return bodyString;
    }

    // 读取HTTP返回的字符串
    private String readBodyString(Response response) {
        // Returns null for a null response or body. That null then reaches holder.parse,
        // JsonUtils.fromJson or the callback unchanged.
        if (response == null) {
            return null;
        }

        // UTF-8 is used whenever the response does not name a charset.
        Charset UTF8 = Charset.forName("UTF-8");
        BufferedSource source;
        Buffer buffer;
        Charset charset;
        ResponseBody body = response.body();

        if (body == null) {
            return null;
        }

        source = body.source();

        try {
            // Pulls the whole body into the source's buffer. An IOException is only printed, and
            // whatever was buffered so far is still decoded below. Callers buffer the body through
            // bufferBody first and report a failed read as an error.
            source.request(Long.MAX_VALUE); // Buffer the entire body.
        } catch (IOException e) {
            e.printStackTrace();
        }

        buffer = source.buffer();


        // Example: "application/json; charset=ISO-8859-1" decodes as ISO-8859-1, while a plain
        // "application/json" or a missing Content-Type decodes as UTF-8.
        MediaType contentType = body.contentType();
        if (contentType == null) {
            charset = UTF8;
        } else {
            try {
                charset = contentType.charset(UTF8);
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
                charset = UTF8;
            }
        }

        // Reading from a clone leaves the buffered bytes in the source, so the body can still be
        // read again through the response afterwards.
        return buffer.clone().readString(charset);
    }

    // Buffers the whole body. Returns the read failure, or null when the body was read completely.
    private Throwable bufferBody(Response response) {
        // A response without a body counts as fully read.
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        try {
            // request returns false rather than throwing when the stream ends before
            // Long.MAX_VALUE bytes, so a body of normal length returns null here. Only read errors
            // and memory exhaustion are reported, and the whole body is held in memory afterwards.
            body.source().request(Long.MAX_VALUE);
        } catch (IOException | OutOfMemoryError e) {
            return e;
        }
        return null;
    }

    // 构造HTTP请求
    private Request buildRequest(RequestConfig config) {

        // Returning null makes the request methods report 1004.
        if (config == null){
            return null;
        }
        Request request = null;
        RequestBody body = null;

        // Switching on a null reqType throws NullPointerException. The request methods fill in a
        // default first, so it is non-null when called from them.
        switch (config.reqType) {
            case GET:
                // 构造GET请求
                Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.url(config.reqUrl);
                // A null body is required here, because OkHttp rejects a body on GET.
                reqBuilder.method("GET", null);
                Map<String, String> getHeaders = config.headers;
                if (getHeaders != null) {
                    // builder.headers replaces every header set so far with the config's map. The
                    // content type of a POST still comes from its RequestBody, not from these
                    // headers.
                    reqBuilder.headers(Headers.of(getHeaders));
                }
                request = reqBuilder.build();
                break;

            case POST:
                // 构造POST请求
                switch (config.buildType) {
                    case FORM_DATA:
                        body = RequestBodyFactory.buildFormBody(config);
                        break;
                    case BYTE:
                        body = RequestBodyFactory.buildBinaryBody(config.extInfo);
                        break;
                    case JSON:
                        body = RequestBodyFactory.buildJsonBody(config);
                        break;
                    case TEXT:
                        body = RequestBodyFactory.buildTextBody(config.reqBody);
                        break;
                }

                Request.Builder builder = new Request.Builder();
                builder.url(config.reqUrl);
                // OkHttp refuses a POST without a body. If a factory yields null, the exception
                // thrown here is caught by the request methods and reported as 1004.
                builder.post(body);

                Map<String, String> postHeaders = config.headers;
                if (postHeaders != null) {
                    builder.headers(Headers.of(postHeaders));
                }

                request = builder.build();

                break;

            default:
                break;
        }

        return request;
    }

    // 获取traceId
    private String getTraceId(Response response) {
        // Reads a single response header, so every callback can tag its result or error with the
        // server's trace value.
        String traceId = response.header("X-Trace-Id");
        if (traceId == null) {
            traceId = "";
        }

        return traceId;
    }

    /**
     * Replaces the current client even after init, once the builder has added its interceptors.
     * Calls already enqueued keep the client they were created with, and a null argument changes
     * nothing.
     */
    public void setOkHttpClient(OkHttpClient client) {
        if (client != null ) {
            Logger.info("IKNetworkManager just changed its okhttp client.");
            okHttpClient = clientFactory.addInterceptors(client);
        }
    }

    /**
     * 文件上传，兼容时已废弃的V1方式
     */
    @Deprecated
    public <T extends JsonHolder> void uploadFileWithHeaders(BridgeCall bridgeCall, LinkedHashMap<String, String> headers,
                                                             final LegacyRequestListener listener) {
        // Stores the headers on the caller's BridgeCall, so they stay attached to that object for
        // later uploads.
        bridgeCall.headers = headers;
        uploadFile(bridgeCall, listener);
    }

    /**
     * 文件上传，兼容时已废弃的V1方式
     */
    @Deprecated
    public <T extends JsonHolder> void uploadFile(BridgeCall bridgeCall,
                                                  final LegacyRequestListener listener) {
        // Adapts the legacy listener. onResponse maps to onFinish, dropping traceId and closing the response.
        // A null listener stays null.
        uploadFile(bridgeCall, listener == null ? null : new RequestListener() {
            @Override
            public void onResponse(String traceId, Response response) {
                response.close();
                listener.onFinish();
            }

            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onError(int errorCode, String error) {
                listener.onError(errorCode, error);
            }

            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done, int progress) {
                listener.onProgress(bytesRead, contentLength, done, progress);
            }
        });
    }

    /**
     * 文件上传
     * @param bridgeCall 重新定义的call,包含请求的url 文件的绝对路径 以及可能需要传递的参数
     * @param listener 回调监听器
     */
    public void uploadFile(BridgeCall bridgeCall,
                                                  final RequestListener listener) {

        // Failures before sending are logged and reported through onError. With no client or a
        // missing file, the listener gets onError without onStart.
        initFromContext();
        if (okHttpClient == null){
            Logger.error("please init IKNetworkManager first!");
            if (listener != null) {
                listener.onError(1005, "基础网络库未初始化");
            }
            return;
        }

        // buildUploadRequest returns null when the file does not exist, which is reported as 1004.
        Request httpReq = buildUploadRequest(bridgeCall, listener);
        if(httpReq == null) {
            Logger.error("request can not be null!");
            if (listener != null) {
                listener.onError(1004, "request为空");
            }
            return;
        }

        // onStart is called on the caller's thread after the request is built and before it is
        // enqueued. It therefore comes only for requests that are actually sent.
        Call call = okHttpClient.newCall(httpReq);
        if (listener != null) {
            listener.onStart();
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onError(1001, "Network Error");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String traceId = getTraceId(response);
                // isSuccessful covers status codes 200 to 299. On success a non-null listener
                // takes ownership of the response and must close it, as the legacy adapter does.
                if (response.isSuccessful()) {
                    if (listener != null) {
                        listener.onResponse(traceId, response);
                    } else {
                        response.close();
                    }
                } else {
                    response.close();
                    if (listener != null) {
                        listener.onError(1002, "Result Error, traceId = " + traceId);
                    }
                }
            }
        });
    }

    /**
     * 构造上传File的请求
     */
    private Request buildUploadRequest(BridgeCall call, ProgressCallback listener) {
        // callName is used as the file path, and a relative path resolves against the process's
        // working directory.
        File file = new File(call.callName);

        if (!file.exists()){
            return null;
        }

        // The identity hash of the new File object gives this upload its own id. callArgs, when
        // present, is parsed as a media type, and MediaType.parse returns null for a string it
        // cannot parse.
        ProgressRequestBody body = new ProgressRequestBody(System.identityHashCode(file),
                call.callArgs == null ? null : MediaType.parse(call.callArgs), file, listener);

        Request.Builder builder = new Request.Builder();
        builder.url(call.reqUrl);
        // Uploads are sent with PUT, and the file is streamed through the progress body rather
        // than being loaded into memory here.
        builder.put(body);


        if (call.headers != null) {
            builder.headers(Headers.of(call.headers));
        }

        return builder.build();
    }
}
