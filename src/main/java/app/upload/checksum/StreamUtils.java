/*
 * Closing helper for finally blocks. Only IOException is swallowed, so a runtime exception thrown
 * by close still reaches the caller.
 */
package app.upload.checksum;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtils {

    private StreamUtils() { }

    /**
     * Closes the stream if it is not null; a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
