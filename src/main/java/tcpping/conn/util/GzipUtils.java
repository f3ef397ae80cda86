/*
 * Decompresses gzip data entirely in memory through a 2 KB copy buffer. Both streams are closed
 * afterwards, and errors while closing are printed rather than thrown.
 */
package tcpping.conn.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class GzipUtils {

    /**
     * Invalid or truncated gzip input throws IOException. The output buffer starts at the
     * compressed size and grows as needed. A null array fails with NullPointerException in
     * ByteArrayInputStream.
     */
    public static byte[] gunzip(byte[] data) throws IOException {
        GZIPInputStream zipInput = null;
        ByteArrayOutputStream output = null;
        try {
            zipInput = new GZIPInputStream(new ByteArrayInputStream(data));
            output = new ByteArrayOutputStream(data.length);
            copyStream(zipInput, output);
            output.flush();
            return output.toByteArray();
        } finally {
            closeQuietly(output);
            closeQuietly(zipInput);
        }
    }

    private static void copyStream(InputStream inputStream, OutputStream output) throws IOException {
        byte[] buffer = new byte[2048];
        int len;
        // Keeps copying until read reports end of stream with -1, writing only the bytes actually
        // read.
        while ((len = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
    }

    /**
     * Accepts null, because the finally block may run before a stream was created.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
