/*
 * Compresses a byte array into gzip format in memory; if writing fails, the error is logged and
 * whatever bytes reached the buffer are returned.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipCompressor {

	public static byte[] compress(byte[] data) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(outStream);
			gzip.write(data);
			gzip.flush();
		} catch (IOException e) {
			TrackerLog.logError("Gzip压缩出现问题: " + e);
		} finally {
			if (gzip != null) {
				try {
					// Closing finishes the gzip stream and writes its trailer, which must happen
					// before the buffer is read below.
					gzip.close();
				} catch (IOException e2) {
				}
			}
		}
		return outStream.toByteArray();
	}

}
