/*
 * Sends the completion XML produced by the block upload to the commit endpoint described by a
 * TokenInfo, then decides success from the reply. commit builds the request and returns at once,
 * and the outcome arrives later on an OkHttp callback thread. A 2xx reply succeeds unless its XML
 * body contains an Error element. A non-2xx reply fails.
 */
package app.upload.slice;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.log.Logger;
import app.upload.model.TokenInfo;

public class EtagCommitter {

    private OkHttpClient client;

    public EtagCommitter(OkHttpClient client) {
        this.client = client;
    }

    public void commit(final String etags, TokenInfo token, final ResultCallback<Object> callback) {
        // A missing URL or header set fails immediately with code 1008, and no request is made.
        if (TextUtils.isEmpty(token.url) || token.headers == null) {
            callback.onError(1008, "服务器返回的数据异常");
            return;
        }
        // 构造提交请求
        final String contentType = token.headers.getContentType();
        String urlStr = token.url;
        // Same method rule as the block uploads: empty defaults to POST, and the result is
        // uppercased.
        String method = TextUtils.isEmpty(token.method) ? "POST" : token.method;
        method = method.toUpperCase();
        RequestBody body = new RequestBody() {
            // Encoded once as UTF-8, so contentLength and writeTo agree on the same byte count.
            private final byte[] bytes = etags.getBytes(Charset.forName("UTF-8"));

            @Override
            public long contentLength() throws IOException {
                return bytes.length;
            }

            @Override
            public MediaType contentType() {
                return MediaType.parse(contentType);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(bytes);
            }
        };
        Request.Builder reqBuilder = new Request.Builder().url(urlStr).method(method, body);
        if (token.headers.authorization != null) {
            // Each list value becomes a separate header line.
            for (String header : token.headers.authorization) {
                reqBuilder.addHeader("Authorization", header);
            }
        }
        if (token.headers.date != null) {
            for (String header : token.headers.date) {
                reqBuilder.addHeader("Date", header);
            }
        }
        client.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                String msg = "SlicedFileUploader: get upload config params failed，exeption: " + e.getMessage();
                Logger.exception(e, msg);
                callback.onError(1008, msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String text = body.string();
                        try {
                            // 响应为 XML，含 Error 节点即提交失败
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document doc = db.parse(new InputSource(new StringReader(text)));
                            // getElementsByTagName searches the whole tree, so an Error element at
                            // any depth counts as failure, not just one at the root.
                            NodeList error_node_list = doc.getElementsByTagName("Error");
                            if (error_node_list != null && error_node_list.getLength() != 0) {
                                // 服务器返回了错误信息
                                Logger.error("SlicedFileUploader", "提交 etag 失败，服务器返回数据为：" + text);
                                callback.onError(1008, "提交 etag 失败，具体错误请看日志");
                                return;
                            }

                            Logger.info("SlicedFileUploader", "Etag 提交成功");
                            callback.onSuccess(new Object());
                        } catch (Exception e) {
                            // 异常了，当成功来处理
                            Logger.error("SlicedFileUploader", "CommitEtag: 提交成功，数据解析失败，数据为：" + text);
                            // A 2xx reply whose body cannot be parsed as XML is still treated as
                            // success, and only the raw text is logged.
                            callback.onSuccess(new Object());
                        }
                    } else {
                        Logger.error("SlicedFileUploader", "CommitEtag: etag 提交请求成功，但是response body 为null");
                        // A 2xx reply with no body also counts as success.
                        callback.onSuccess(new Object());
                    }
                } else {
                    String msg = "http error, response code = " + response.code() + ", message = " + response.message();
                    // The body is read here only for the log line, and reading it consumes it.
                    Logger.error("SlicedFileUploader", "CommitEtag: " + msg + "\n body: " + (response.body() != null ? response.body().string() : null));
                    callback.onError(1008, msg);
                }
            }
        });
    }
}
