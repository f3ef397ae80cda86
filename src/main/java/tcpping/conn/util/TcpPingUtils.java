/*
 * Static helpers for the connection code. They cover message-less precondition checks, a monotonic
 * clock, random lowercase strings, UTF-8 and MD5 conversions, future cancellation, channel
 * teardown and the success test for result codes. closeChannel first removes every ConnHandler
 * from the pipeline, then disconnects and closes the channel, logging each outcome when its future
 * completes.
 */
package tcpping.conn.util;

import android.os.SystemClock;
import android.util.LongSparseArray;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Random;
import java.util.concurrent.Future;

import app.core.tcpping.conn.handler.ConnHandler;
import app.core.tcpping.conn.protocol.PingProtocol;
import tcpping.conn.protocol.code.ResCodes;

public class TcpPingUtils {

    private final static Random RANDOM = new Random();

    static {
        new LongSparseArray<>();
    }

    /**
     * Throws IllegalArgumentException without a message. PingProtocol.validate uses it for header
     * length checks.
     */
    public static void checkArgument(boolean state) {
        if (!state) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkState(boolean state) {
        if (!state) {
            throw new IllegalStateException();
        }
    }

    public static void checkStateMessage(boolean state, String message) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Milliseconds since boot, including deep sleep, and unaffected by wall-clock changes. It
     * suits measuring intervals, not dating events.
     */
    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Each character is drawn uniformly from the 26 lowercase letters. A length of 0 gives "", and
     * a negative length throws NegativeArraySizeException from the StringBuilder constructor.
     */
    public static String randomString(int length) {
        String tmp = "abcdefghijklmnopqrstuvwxyz";
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            key.append(tmp.charAt(RANDOM.nextInt(tmp.length())));
        }
        return key.toString();
    }


    public static byte[] utf8Bytes(String text) {
        return text.getBytes(PingProtocol.CHARSET_UTF8);
    }

    /**
     * True for both null and zero-length arrays.
     */
    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length <= 0;
    }

    /**
     * Hashes the string's bytes in the platform default charset, not CHARSET_UTF8, and formats the
     * digest with HexUtils. A null string throws NullPointerException.
     */
    public static String md5Hex(final String str) {
        MessageDigest md5;
        byte[] md5Digest;
        md5 = md5Digest();
        md5Digest = md5.digest(str.getBytes());
        return HexUtils.toHex(md5Digest);
    }

    /**
     * Rethrows the checked NoSuchAlgorithmException as an unchecked exception, so callers of
     * md5Hex need no try block.
     */
    private static MessageDigest md5Digest() {
        MessageDigest result;
        try {
            result = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    /**
     * Skips null and already finished futures. cancel(true) also interrupts the task if it is
     * running.
     */
    public static void cancelFuture(Future<?> future) {
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
    }

    /**
     * ConnHandler instances are removed first, so they receive no events from this teardown. Close
     * runs in the finally block even if disconnect throws synchronously. Both results are logged
     * asynchronously through logDebug, which writes at warn level. A null channel is ignored.
     */
    public static void closeChannel(Channel channel, final String tag) {
        if (channel == null) {
            return;
        }
        removeTcpPingHandlers(channel.pipeline());
        try {
            channel.disconnect()
                    .addListener(future -> TcpPingLog.logDebug(tag, "disconnect channel: " + future.isSuccess()));
        } catch (Exception e) {
            e.printStackTrace();
            TcpPingLog.logError(tag, "disconnect channel error", e);
        } finally {
            try {
                channel.close()
                        .addListener(future -> TcpPingLog.logDebug(tag, "close channel: " + future.isSuccess()));
            } catch (Exception e) {
                e.printStackTrace();
                TcpPingLog.logError(tag, "close channel error", e);
            }
        }
    }

    public static void removeTcpPingHandlers(ChannelPipeline pipeline) {
        if (pipeline == null) {
            return;
        }
        // Netty's default pipeline returns a new list of names here, so removing handlers inside
        // the loop does not disturb the iteration.
        Collection<String> names = pipeline.names();
        for (String name : names) {
            ChannelHandler handler = pipeline.get(name);
            if (handler instanceof ConnHandler) {
                pipeline.remove(name);
            }
        }
    }

    /**
     * Malformed UTF-8 sequences become replacement characters rather than causing an exception.
     */
    public static String fromUtf8(byte[] bytes) {
        return new String(bytes, PingProtocol.CHARSET_UTF8);
    }

    /**
     * Success means the result code equals zero. A null protocol or null rescode throws
     * NullPointerException.
     */
    public static boolean isSuccess(PingProtocol protocol) {
        return protocol.rescode.equals(ResCodes.CODE_0_ALT);
    }

}
