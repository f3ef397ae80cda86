/*
 * Static helpers that turn request data into OkHttp bodies. They build a form from a
 * RequestConfig's serialized fields plus its reqBody map, JSON from reqBody alone, and text/plain
 * JSON from a map. They also build a raw octet-stream body from a map holding one byte array.
 */
package p.a.t.request;

import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonUtils;
import app.net.model.RequestConfig;
import app.log.Logger;

/**
 * RequestBody生成器
 * 
 */

public final class RequestBodyFactory {

    public static final MediaType TEXT_TYPE       = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType JSON_TYPE       = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType BINARY_TYPE;

    static {
        MediaType.parse("text/plain");
        BINARY_TYPE = MediaType.parse("application/octet-stream");
    }

    /**
     * 生成表单
     * @param request request
     * @return RequestBody
     */
    public static RequestBody buildFormBody(RequestConfig request) {
        FormBody.Builder builder = new FormBody.Builder();
        // Fields are found by serializing the whole config to JSON and parsing it again, so only
        // what JsonUtils writes out becomes a form field.
        String json = JsonUtils.toJson(request);
        Logger.log(json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                Object value = jsonObject.getString(key);
                builder.add(key, value.toString());
            }
        } catch (JSONException e) {
            // On a parse failure, the fields already added are kept and the reqBody entries are
            // still appended.
            e.printStackTrace();
        }
        //再加上自定义的参数
        if (request.reqBody != null) {
            // Added after the serialized fields; FormBody.Builder appends, so a key present in
            // both places is sent twice.
            for (String s : request.reqBody.keySet()) {
                Object value = request.reqBody.get(s);
                builder.add(s, value.toString());
            }
        }
        return builder.build();
    }

    /**
     * 生成json
     * @param request request
     * @return RequestBody
     */
    public static RequestBody buildJsonBody(RequestConfig request) {
        String json;
        // A null or empty reqBody gives a zero-length body that still carries the JSON media type.
        // Only reqBody is sent, not the other config fields.
        if(request.reqBody == null ||request.reqBody.size() <= 0) {
            json = "";
        } else {
            json = JsonUtils.toJson(request.reqBody);
        }
        return RequestBody.create(JSON_TYPE, json);
    }

    /**
     * 生成文本
     * @param params request
     * @return RequestBody
     */
    public static RequestBody buildTextBody(Map<String, Object> params) {
        String json ;
        // params must not be null. An empty map gives a zero-length text body; otherwise the map
        // is sent as JSON under text/plain.
        if(params.size() <= 0) {
            json = "";
        } else {
            json = JsonUtils.toJson(params);
        }
        return RequestBody.create(TEXT_TYPE, json);
    }

    /**
     * 生成二进制
     * @param byteParams request
     * @return RequestBody
     */
    public static RequestBody buildBinaryBody(Map<String, Object> byteParams) {
        byte[] bytes = new byte[0];
        Iterator<String> it = byteParams.keySet().iterator();
        // More than one entry is rejected. With no entries the body is empty, and with one entry
        // its value must be a byte array or the cast fails.
        if(byteParams.size() > 1) {
            throw new IllegalArgumentException("byteParam只能存在唯一一个byte[]参数");
        }
        while(it.hasNext()) {
            String key = it.next();
            bytes = (byte[])byteParams.get(key);
        }
        return RequestBody.create(BINARY_TYPE, bytes);
    }
}
