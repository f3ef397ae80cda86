/*
 * Request body that streams a file to the sink in chunks of up to 2048 bytes and reports
 * cumulative progress after each chunk. Length and content type come from the file and the
 * constructor. The tag is passed back with each report so one listener can tell several bodies
 * apart.
 */
package p.a.t.request;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 可以监听上传进度的请求体
 *
 */

public class ProgressRequestBody extends RequestBody {

    MediaType    contentType;
    File         file;
    ProgressCallback listener;
    int          tag;

    public ProgressRequestBody(int tag, MediaType contentType, File file, ProgressCallback listener) {
        this.tag = tag;
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        // Read from the file on every call, so the length reflects the file at that moment.
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = contentLength();
        Source source = null;
        try {
            source = Okio.source(file);
            Buffer buf = new Buffer();
            long    remaining = fileLength;
            // Example: a 5000-byte file read as 2048, 2048 and 904 bytes reports 2048, 4096 and
            // 5000, with isFinish true only on the last report; an empty file reports nothing.
            for (long readCount; (readCount = source.read(buf, 2048)) != -1; ) {
                sink.write(buf, readCount);
                // Flushing each chunk makes the reported count follow bytes pushed downstream
                // rather than bytes held in the sink's buffer.
                sink.flush();
                // remaining still holds its value from before this chunk, so this is the total
                // written including this chunk.
                long written = fileLength - remaining + readCount;
                if (listener != null)
                    listener.onProgress(fileLength, written, fileLength == written, tag);
                remaining -= readCount;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown so OkHttp still sees the write fail, and the finally block
            // closes the file in every case.
            throw e;
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }
}
