/*
 * Holds one TCP ping connection's settings and turns them into what the connection code needs.
 * That means a shared timer thread, timeouts in the units callers expect, the login JSON and the
 * handshake cipher. Fields are public and mutable; the getters only read them.
 */
package app.tcpping.conn.core.config;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import app.tcpping.conn.util.device.AndroidDeviceInfo;
import tcpping.conn.protocol.code.Versions;
import tcpping.conn.util.Logger;
import tcpping.conn.util.TcpPingLog;
import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt32;

/**
 * Settings of one TCP ping connection. TcpPingClient fills the fields; the rest are defaults.
 */
public class TcpPingConfig {

    /** One scheduler for the timers of every ping connection. */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r, "tcp-ping-timer");
        // Daemon, so pending timers never keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    /** The radar session, carried in every packet's session field. */
    public UInt32 encryptCodec = UInt32.of(0L);
    public AndroidDeviceInfo deviceInfo;
    public int connectTimeoutMs = 10_000;
    public int handshakeTimeoutMs = 10_000;
    public int requestTimeoutMs = 10_000;
    public String host;
    public int port;
    public Supplier<String> tokenSupplier;
    public Logger logger;
    public UInt16 version = Versions.VERSION_3;
    private Cipher cipher = Cipher.NONE;

    public ScheduledExecutorService getScheduler() {
        return SCHEDULER;
    }

    /** Milliseconds, for Netty's connect timeout option. */
    public int getConnectTimeout() {
        return connectTimeoutMs;
    }

    /** Seconds, for the pipeline's read timeout. */
    public int getReadTimeout() {
        // Whole seconds, rounded down, with a minimum of 1: 10000 ms gives 10, 2500 gives 2, and
        // 500 gives 1 rather than 0.
        return Math.max(1, requestTimeoutMs / 1000);
    }

    public long getHandshakeTimeout() {
        return handshakeTimeoutMs;
    }

    /**
     * Login uses requestTimeoutMs too, so the login wait and the request timeout change together.
     */
    public long getLoginTimeout() {
        return requestTimeoutMs;
    }

    /** The login body: the account token and the device fields. */
    public JSONObject getLoginParams() {
        // Starts from the device fields, or an empty object when deviceInfo is unset, then adds
        // the token.
        JSONObject params = deviceInfo != null ? deviceInfo.toJson() : new JSONObject();
        try {
            // Without a supplier, the token is the empty string. A failure while getting or adding
            // the token is logged, and the params are returned without it.
            params.put("token", tokenSupplier != null ? tokenSupplier.get() : "");
        } catch (Exception e) {
            TcpPingLog.logError("TcpPingConfig", "login params", e);
        }
        return params;
    }

    /** The cipher the handshake payload is sealed with; its type code goes out in clear. */
    public Cipher getCipher() {
        return cipher;
    }

    public interface Cipher {
        /** No public key is in the sources: the payload goes out as is, under type 0. */
        Cipher NONE = new Cipher() {
            @Override
            public CipherType getType() {
                return CipherType.NONE;
            }

            @Override
            public byte[] encrypt(byte[] data) {
                // Returns the very same array, so callers get their own bytes back unchanged.
                return data;
            }
        };

        CipherType getType();

        byte[] encrypt(byte[] data);
    }

    public enum CipherType {
        NONE(0);

        public final int code;

        CipherType(int code) {
            this.code = code;
        }
    }
}
