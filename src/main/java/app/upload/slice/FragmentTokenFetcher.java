/*
 * Asks the server for one upload token per block before any block is sent. fetchTokens sizes the
 * file, works out the block count from blockSize, and posts one JSON upload command per block.
 * Each command carries the session's uploadId, key and 1-based part number. The reply is parsed
 * into a list of TokenInfo and passed on with the file, block count and block size through
 * TokenCallback, so the block uploader uses the same split.
 */
package app.upload.slice;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
import app.upload.model.TokenListResponse;
import app.upload.model.UploadCommand;
import app.upload.model.UploadSession;

public class FragmentTokenFetcher {

    private OkHttpClient client;
    /**
     * Block size in bytes. It fixes the number of slices here and the read size handed on to the
     * uploader.
     */
    private int blockSize;

    public FragmentTokenFetcher(OkHttpClient client, int blockSize) {
        this.client = client;
        this.blockSize = blockSize;
    }

    public void fetchTokens(final String filePath, final String bizCode, final UploadSession session, final TokenCallback callback) {
        File file = new File(filePath);
        if (!file.exists()) {
            callback.onError(1001, "file not exist");
            return;
        }
        long fileSize = 0;
        try {
            fileSize = file.length();
        } catch (SecurityException e) {
            Logger.exception(e, "无法读取文件大小");
            callback.onError(1006, "failed to calculate file size, because: " + e.getMessage());
            return;
        }
        // Rounds up so a partial last block still gets a slice: 2500 bytes with blockSize 1000
        // gives 3. A zero-byte file gives 0 slices and an empty command list.
        int sliceNumber = (int) Math.ceil((double) fileSize /(double) blockSize);
        android.util.Log.d("SlicedFileUploader", "文件大小：" + fileSize + ",  分片大小：" + blockSize + " 字节，分片数：" + sliceNumber);

        final int finalSliceNumber = sliceNumber;

        // 构造请求体
        List<UploadCommand> commands = new ArrayList<>();
        for (int i = 0; i < sliceNumber; ++i) {
            // Part numbers are strings counting from 1, matching the PartNumber values later
            // written into the completion XML.
            commands.add(new UploadCommand("upload", new UploadCommand.UploadOption(session.uploadId, session.key, String.valueOf(i + 1))));
        }

        // 发送请求
        String urlStr = UploadUtils.buildUrl(bizCode, UploadExtras.getInstance().getExtraParams());
        // Extra parameters are read from the shared UploadExtras instance at this moment, so they
        // must be set before this call to be included.
        Request.Builder reqBuilder = new Request.Builder().url(urlStr).post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JsonUtils.getGson().toJson(commands)));
        Request request = reqBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                String msg = "SlicedFileUploader: get fragments token failed，exeption: " + e.getMessage();
                Logger.exception(e, msg);
                callback.onError(1006, msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String text = body.string();
                        TokenListResponse result = null;
                        try {
                            // A syntax error leaves result null, so malformed JSON and a JSON null
                            // both end in the same server data error below.
                            result = JsonUtils.getGson().fromJson(text, TokenListResponse.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        if (result == null) {
                            Logger.error("SlicedFileUploader", "GetToken, 服务器数据异常，返回的数据为：" + text);
                            callback.onError(1006, "server data error");
                            return;
                        }
                        // A reply that parses but reports failure passes on the server's own
                        // errorCode and message instead of 1006.
                        if (result.isSuccess()) {
                            // 服务器返回成功了
                            List<TokenInfo> tokens = result.response;
                            // The token count is not checked against the slice count here;
                            // BlockUploader rejects a shorter list.
                            if (tokens != null) {
                                // 返回了token
                                callback.onTokens(file, finalSliceNumber, blockSize, tokens);
                            } else {
                                Logger.error("SlicedFileUploader", "服务器未返回 token 配置，traceId 为 " + UploadUtils.getTraceId(response) + "数据为：" + text);
                                // 未返回token
                                callback.onError(1006, "服务器未返回token配置");
                            }
                        } else {
                            Logger.error("SlicedFileUploader", "获取token，请求失败，traceId 为 " + UploadUtils.getTraceId(response));
                            // 服务器返回失败了
                            callback.onError(result.errorCode, result.message);
                        }
                    } else {
                        String bodyLog = "response body is null";
                        Logger.error("SlicedFileUploader", "GetToken: " + bodyLog);
                        callback.onError(1006, bodyLog);
                    }
                } else {
                    String msg = "http error, response code = " + response.code() + ", message = " + response.message();
                    Logger.error("SlicedFileUploader", "GetToken: " + msg);
                    callback.onError(1006, msg);
                }
            }
        });
    }

    public interface TokenCallback {
        void onTokens(File file, int sliceNumber, int blockSize, List<TokenInfo> tokens);
        void onError(int code, String msg);
    }
}
