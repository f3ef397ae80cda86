/*
 * First step of the sliced upload, and the shared token request. init sends one init command
 * naming the file. requestToken, which MultipartCompleter also uses, posts any command list and
 * turns the reply into a TokenInfo or an error code. Requests run asynchronously, so callbacks
 * arrive on OkHttp's thread.
 */
package app.upload.slice;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.json.JsonUtils;
import app.log.Logger;
import app.upload.UploadExtras;
import app.upload.UploadUtils;
import app.upload.model.TokenInfo;
import app.upload.model.TokenInfoResponse;
import app.upload.model.UploadCommand;

/**
 * Asks the token service to start a sliced upload. The token returned signs the initiate call to
 * the object store and carries the effect_url of the finished file.
 */
public class UploadInitializer {

    static final String CMD_INIT = "init";

    private OkHttpClient client;

    public UploadInitializer(OkHttpClient client) {
        this.client = client;
    }

    public void init(String bizCode, String fileName, final ResultCallback<TokenInfo> callback) {
        // fileName goes in the same option slot that completion fills with the session key.
        List<UploadCommand> commands = Collections.singletonList(
                new UploadCommand(CMD_INIT, new UploadCommand.UploadOption(null, fileName, null)));
        requestToken(client, bizCode, commands, callback);
    }

    /**
     * POSTs the commands as JSON to the token URL and answers the first token of the reply. HTTP,
     * IO and parse failures give 1006; a server failure gives its dm_error and error_msg.
     */
    static void requestToken(OkHttpClient client, String tokenUrl, List<UploadCommand> commands,
                             final ResultCallback<TokenInfo> callback) {
        // The extra params from UploadExtras are added to the query of every token request. A null
        // URL stops here with 1006, before any request is made.
        String urlStr = UploadUtils.buildUrl(tokenUrl, UploadExtras.getInstance().getExtraParams());
        if (urlStr == null) {
            callback.onError(1006, "invalid token url: " + tokenUrl);
            return;
        }
        // The commands are serialized as a JSON array with the shared Gson instance, so a single
        // init command becomes a one-element array.
        Request request = new Request.Builder().url(urlStr).post(RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), JsonUtils.getGson().toJson(commands))).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String msg = "SlicedFileUploader: get token failed，exeption: " + e.getMessage();
                Logger.exception(e, msg);
                callback.onError(1006, msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // A 2xx reply without a body is treated like an HTTP error.
                if (!response.isSuccessful() || body == null) {
                    String msg = "http error, response code = " + response.code() + ", message = " + response.message();
                    Logger.error("SlicedFileUploader", "GetToken: " + msg);
                    callback.onError(1006, msg);
                    return;
                }
                String text = body.string();
                TokenInfoResponse result;
                try {
                    // A syntax error is mapped to null, so the first branch below handles it the
                    // same way as a null parse result.
                    result = JsonUtils.getGson().fromJson(text, TokenInfoResponse.class);
                } catch (JsonSyntaxException e) {
                    result = null;
                }
                if (result == null) {
                    Logger.error("SlicedFileUploader", "GetToken, 服务器数据异常，返回的数据为：" + text);
                    callback.onError(1006, "server data error");
                } else if (result.isSuccess() && result.getTokenInfo() != null) {
                    callback.onSuccess(result.getTokenInfo());
                } else if (result.isSuccess()) {
                    // The trace id from the response header is logged so the failure can be
                    // matched with the server's records.
                    Logger.error("SlicedFileUploader", "服务器未返回 token 配置，traceId 为 " + UploadUtils.getTraceId(response));
                    callback.onError(1006, "服务器未返回token配置");
                } else {
                    Logger.error("SlicedFileUploader", "获取token，请求失败，traceId 为 " + UploadUtils.getTraceId(response));
                    callback.onError(result.errorCode, result.message);
                }
            }
        });
    }
}
