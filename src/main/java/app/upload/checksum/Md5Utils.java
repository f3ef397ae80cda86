/*
 * Computes a file's MD5 digest by streaming the file through a 4096-byte buffer, and can turn the
 * digest into a hex string. computeFileMd5 returns null on any exception and toHexMd5 passes a
 * null through, so a caller can check for null once at the end. The stream is closed in the
 * finally block on every path.
 */
package app.upload.checksum;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 文件MD5计算的工具类
 */
public class Md5Utils {

    public static byte[] computeFileMd5(File file) {
        BufferedInputStream inputStream = null;
        int BIS_BUFFER_SIZE = 4096;
        try {
            byte[] buffer = new byte[BIS_BUFFER_SIZE];
            inputStream = new BufferedInputStream(new FileInputStream(file), BIS_BUFFER_SIZE);
            MessageDigest messagedigest = MessageDigest.getInstance("md5");
            messagedigest = updateDigest(buffer, messagedigest, inputStream);
            byte[] digest = messagedigest.digest();
            return digest;
        } catch (Exception e) {
            Log.e("IKLog", "获取大文件的md5出错");
            return null;
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
    }


    public static String toHexMd5(byte[] binaryData) {
        String hexStr = null;
        if (binaryData != null) {
            hexStr = HexEncoder.toHexString(binaryData);
        }
        return hexStr;
    }

    private static MessageDigest updateDigest(byte[] buffer, MessageDigest digest, InputStream inputStream)
            throws IOException {
        // Reads until read returns -1 and updates the digest with only the i bytes just read. For
        // example, a 10000-byte file can arrive as chunks of 4096, 4096 and 1808 bytes.
        int i = inputStream.read(buffer, 0, buffer.length);
        while (i > -1) {
            digest.update(buffer, 0, i);
            i = inputStream.read(buffer, 0, buffer.length);
        }
        return digest;
    }

}
