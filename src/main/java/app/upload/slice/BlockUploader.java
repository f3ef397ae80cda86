/*
 * Uploads a file as consecutive fixed-size blocks, one request per block, each using its own
 * TokenInfo for URL, method and headers. upload checks the token count and queues the work on a
 * single worker thread. There uploadBlocks reads blocks in order from one shared stream, sends
 * each one synchronously through uploadBlock, and stops at the first failure. Each block's
 * progress is rescaled to whole-file progress. The ETags from the responses become a
 * CompleteMultipartUpload XML document once the last block succeeds.
 */
package app.upload.slice;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import org.xmlpull.v1.XmlSerializer;

import app.log.Logger;
import app.upload.model.TokenInfo;

public class BlockUploader {

    /**
     * Outer callback: onBlockUploaded fires once, after the last block, with the completion XML.
     * The per-block callbacks built in uploadBlocks receive the raw ETag through the same method.
     */
    public interface BlockUploadCallback {
        void onProgress(long total, long current);
        void onBlockUploaded(String effectInfo);
        void onError(int code, String msg);
    }

    private OkHttpClient client;
    /**
     * One worker thread, so blocks go strictly one after another and upload returns before any
     * network work starts.
     */
    private ExecutorService executor;

    public BlockUploader(OkHttpClient client) {
        this.client = client;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 上传分片
     */
    public void upload(final File file, final int sliceNumber, final int blockSize, final List<TokenInfo> tokens, final BlockUploadCallback callback) {
        // More tokens than slices is tolerated and the extras are ignored. Fewer tokens fails with
        // code 1007 before anything is read or sent.
        if (tokens.size() < sliceNumber) {
            String message = "服务器返回的分片token数量和分片数不一致，分片数为：" + sliceNumber + ", token 数为：" + tokens.size();
            android.util.Log.e("SlicedFileUploader", message);
            callback.onError(1007, message);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadBlocks(file, sliceNumber, blockSize, tokens, callback);
            }
        });
    }

    /**
     * The stream is opened once and read forward, so block i is correct only because blocks 0 to
     * i-1 were read first. The finally block closes it on every exit, including the return after a
     * failed block.
     */
    private void uploadBlocks(File file, int sliceNumber, int blockSize, List<TokenInfo> tokens, final BlockUploadCallback callback) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            long length = file.length();
            // Each uploadBlock call finishes before the next one starts, so position k holds the
            // ETag of part k+1.
            final List<String> etags = new ArrayList<>();
            for (int i = 0; i < sliceNumber; ++i) {
                final int index = i;
                byte[] block = readBlock(is, length, blockSize, index);
                TokenInfo token = tokens.get(i);
                boolean success = uploadBlock(block, i, token, new BlockUploadCallback() {
                    @Override
                    public void onProgress(long total, long current) {
                        // Maps a position in the current block to one in the whole file. With
                        // blockSize 1000, index 2 and 300 bytes sent, it reports 2300 out of the
                        // file length.
                        callback.onProgress(length, (long) blockSize * index + current);
                    }

                    @Override
                    public void onBlockUploaded(String etag) {
                        etags.add(etag);
                        // This is reached only if every earlier block succeeded, so etags is
                        // complete when the XML is built.
                        if (index == sliceNumber - 1) {
                            // 最后一片了
                            String info = buildCompleteXml(etags);
                            Logger.debug("SlicedFileUploader", "全部分片上传成功，等待提交 etags: " + info);
                            callback.onBlockUploaded(info);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        callback.onError(code, msg);
                    }
                });
                // The failure was already reported through the callback, so the loop just stops
                // and later blocks are never read or sent.
                if (!success) {
                    return;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            Logger.fail("SlicedFileUploader");
            callback.onError(1007, "read file failed: " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends one block with a blocking call on the worker thread and returns true only for a 2xx
     * reply. The boolean lets uploadBlocks stop, while the callback carries the ETag or the error.
     */
    private boolean uploadBlock(byte[] block, int index, TokenInfo tokenInfo, final BlockUploadCallback callback) {
        Logger.debug("SlicedFileUploader", "开始上传第" + index + "个分片");
        // 构造上传请求
        String method = tokenInfo.method;
        // An empty method defaults to POST, and any method is uppercased.
        if (TextUtils.isEmpty(method)) {
            method = "POST";
        }
        method = method.toUpperCase();
        final String contentType = tokenInfo.headers.getContentType();
        ProgressRequestBody body = new ProgressRequestBody(block, MediaType.parse(contentType), new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long total, long current) {
                callback.onProgress(total, current);
            }
        });
        Request.Builder reqBuilder = new Request.Builder().url(tokenInfo.url).method(method, body);
        if (tokenInfo.headers.authorization != null) {
            // Each list value becomes its own header line, so a list with two entries sends the
            // header twice.
            for (String header : tokenInfo.headers.authorization) {
                reqBuilder.addHeader("Authorization", header);
            }
        }
        if (tokenInfo.headers.date != null) {
            for (String header : tokenInfo.headers.date) {
                reqBuilder.addHeader("Date", header);
            }
        }
        Response response = null;
        try {
            response = client.newCall(reqBuilder.build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
            String msg = "SlicedFileUploader: get fragments token failed，exeption: " + e.getMessage();
            Logger.exception(e, msg);
            callback.onError(1007, msg);
            return false;
        }
        if (response.isSuccessful()) {
            Logger.debug("SlicedFileUploader", "第" + index + "个分片上传成功，effect_url=" + tokenInfo.effectUrl);
            callback.onBlockUploaded(response.header("ETag"));
            response.close();
            return true;
        } else {
            Logger.error("SlicedFileUploader", "第" + index + "个分片上传失败,");
            String msg = "分片http error, response code = " + response.code() + ", message = " + response.message();
            Logger.error("SlicedFileUploader", "UploadBlock: " + msg);
            callback.onError(response.code(), msg);
            response.close();
            return false;
        }
    }

    /**
     * Does not seek: offset only sizes the array, and the bytes come from the stream's current
     * position. For a 2500-byte file and blockSize 1000, index 2 gives offset 2000 and a 500-byte
     * last block.
     */
    private byte[] readBlock(FileInputStream fileInputStream, long size, int blockSize, int index) throws IOException {
        long offset = (long) index * blockSize;
        int block = (int) Math.min(blockSize, size - offset);
        byte[] bytes = new byte[block];
        fileInputStream.read(bytes, 0, block);
        return bytes;
    }

    /**
     * Writes one Part per ETag, numbered from 1 in list order, so ["a","b"] gives PartNumber 1
     * with a and PartNumber 2 with b. An IOException during serialization falls through to the
     * empty-string return.
     */
    private String buildCompleteXml(List<String> etags) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "CompleteMultipartUpload");
            for (int i = 0; i < etags.size(); ++i) {
                xmlSerializer.startTag(null, "Part");
                xmlSerializer.startTag(null, "PartNumber");
                xmlSerializer.text(String.valueOf(i + 1));
                xmlSerializer.endTag(null, "PartNumber");
                xmlSerializer.startTag(null, "ETag");
                xmlSerializer.text(etags.get(i));
                xmlSerializer.endTag(null, "ETag");
                xmlSerializer.endTag(null, "Part");
            }
            xmlSerializer.endTag(null, "CompleteMultipartUpload");
            xmlSerializer.endDocument();
            writer.flush();
            String xmlInfo = writer.toString();
            writer.close();
            return xmlInfo;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static class ProgressRequestBody extends RequestBody {


        private long contentLength;
        private MediaType mediaType;
        private byte[] content;
        private ProgressListener listener;
        private int chunkSize = 10240;

        public ProgressRequestBody(byte[] content, MediaType mediaType, ProgressListener listener) {
            this.content = content;
            this.contentLength = content.length;
            this.mediaType = mediaType;
            this.listener = listener;
        }

        @Override
        public long contentLength() throws IOException {
            return contentLength;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            if (listener != null) {
                listener.onProgress(contentLength, 0);
            }
            // Rounds up: 25000 bytes gives 3 chunks of 10240, 10240 and 4520 bytes, reported as
            // 10240, 20480 and 25000 after the initial 0. An empty block writes nothing and
            // reports only 0.
            long chunkNum = (long) Math.ceil((double) contentLength / (double) chunkSize);
            long leftCount = contentLength;
            int offset = 0;
            for (int i = 0; i < chunkNum; ++i) {
                long bytes = Math.min(chunkSize, leftCount);
                sink.write(content, offset, (int) bytes);
                sink.flush();
                offset += bytes;
                leftCount -= bytes;
                if (listener != null) {
                    listener.onProgress(contentLength, offset);
                }
            }
        }

        public interface ProgressListener {
            void onProgress(long total, long current);
        }
    }
}
