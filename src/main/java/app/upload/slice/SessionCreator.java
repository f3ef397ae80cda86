/*
 * Second step of the sliced upload. It takes the token from UploadInitializer, sends an
 * empty-bodied request signed by the token's headers to the token's URL, and parses the XML reply
 * into an UploadSession. The HTTP call runs asynchronously, so the callback is called on OkHttp's
 * callback thread, and every local failure is reported with code 1006.
 */
package app.upload.slice;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;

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

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.log.Logger;
import app.upload.model.TokenInfo;
import app.upload.model.UploadSession;

/**
 * Initiates the multipart upload at the object store with the signed init token; the XML reply
 * (InitiateMultipartUploadResult) gives the upload id, bucket and key.
 */
public class SessionCreator {

    private OkHttpClient client;

    public SessionCreator(OkHttpClient client) {
        this.client = client;
    }

    public void create(TokenInfo token, final ResultCallback<UploadSession> callback) {
        // The URL and the headers are both needed to build the signed request; without them
        // nothing is sent.
        if (TextUtils.isEmpty(token.url) || token.headers == null) {
            callback.onError(1006, "服务器返回的数据异常");
            return;
        }
        String contentType = token.headers.getContentType();
        String method = TextUtils.isEmpty(token.method) ? "POST" : token.method;
        // An empty byte body is sent because OkHttp refuses a POST without a body. A null content
        // type leaves the body untyped.
        RequestBody body = RequestBody.create(contentType == null ? null : MediaType.parse(contentType), new byte[0]);
        Request.Builder reqBuilder = new Request.Builder().url(token.url).method(method.toUpperCase(), body);
        // Each value in the list becomes its own header line, since addHeader appends rather than
        // replaces.
        if (token.headers.authorization != null) {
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
                String msg = "SlicedFileUploader: init multipart upload failed，exeption: " + e.getMessage();
                Logger.exception(e, msg);
                callback.onError(1006, msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // The body is read once up front, so it can be logged on failure and parsed on
                // success.
                String text = body != null ? body.string() : "";
                if (!response.isSuccessful()) {
                    String msg = "http error, response code = " + response.code() + ", message = " + response.message();
                    Logger.error("SlicedFileUploader", "InitUpload: " + msg + "\n body: " + text);
                    callback.onError(1006, msg);
                    return;
                }
                UploadSession session = new UploadSession();
                try {
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document doc = db.parse(new InputSource(new StringReader(text)));
                    // Even a 2xx reply counts as failed when it holds an Error element.
                    if (doc.getElementsByTagName("Error").getLength() != 0) {
                        Logger.error("SlicedFileUploader", "初始化分片上传失败，服务器返回数据为：" + text);
                        callback.onError(1006, "初始化分片上传失败，具体错误请看日志");
                        return;
                    }
                    // Each field is the text of the first element with that tag anywhere in the
                    // document, or null when there is none. For example, <UploadId>u1</UploadId>
                    // gives uploadId u1.
                    session.uploadId = textOf(doc, "UploadId");
                    session.bucket = textOf(doc, "Bucket");
                    session.key = textOf(doc, "Key");
                } catch (Exception e) {
                    Logger.error("SlicedFileUploader", "InitUpload: 数据解析失败，数据为：" + text);
                }
                // Bucket and key may still be null at this point; only the upload id is needed for
                // success.
                if (TextUtils.isEmpty(session.uploadId)) {
                    callback.onError(1006, "服务器未返回 UploadId");
                    return;
                }
                callback.onSuccess(session);
            }
        });
    }

    private static String textOf(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
