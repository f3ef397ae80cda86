/*
 * Holds long-link settings as public volatile fields or guarded accessors, so they can change at
 * runtime and be read from any thread. It also owns the RSA key holder. The key is read once from
 * manifest meta-data at construction and may later be replaced, but never cleared. Both
 * getExecutor and getScheduler return the one executor passed in.
 */
package app.connection.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.Cipher;

import app.atom.model.AtomSdk;
import app.conn.util.ConnLog;
import app.sdk.comm.conn.common.crypto.RsaKey;

/**
 * Settings of the long link (ConnConfig, ConnEnv). Timeouts start at their defaults and follow
 * the time config (ConfigHandler). The RSA key comes from the manifest meta-data conn_rsa_key_id
 * and conn_rsa_key until the server sends a new one.
 */
public class ConnConfig {

    private final ScheduledExecutorService executor;
    private final Crypto crypto;

    /** Extra per-channel parameters handed to every channel. */
    public final Map<String, Object> channelParams = new HashMap<>();
    /** Connect timeout, ms. */
    public volatile int priority = 15000;
    /** Read timeout, ms: an idle socket closes after it, so heartbeatInterval stays shorter. */
    public volatile long retryInterval = 30000L;
    /** Write timeout, ms. */
    public volatile long timeout = 10000L;
    /** Subscribe reply timeout, ms. */
    public volatile long subscribeTimeout = 10000L;
    /** Seconds between heartbeats. */
    public volatile int heartbeatInterval = 10;

    /**
     * Changed only through setters that ignore zero or negative values, so these stay positive.
     */
    private volatile long handshakeTimeout = 10000L;
    private volatile long loginTimeout = 10000L;

    public ConnConfig(Context context, ScheduledExecutorService executor) {
        this.executor = executor;
        // A missing key does not stop construction; the error shows only when the key is first
        // needed.
        this.crypto = new Crypto(readKey(context));
    }

    private static RsaKey readKey(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // Without meta-data or conn_rsa_key the config holds no key instead of failing.
            if (meta == null || meta.get("conn_rsa_key") == null) {
                return null;
            }
            // Both values pass through String.valueOf, so numbers stored in the manifest also
            // work; a missing or non-numeric id throws NumberFormatException, which is caught
            // below.
            return new RsaKey(Integer.parseInt(String.valueOf(meta.get("conn_rsa_key_id"))),
                    String.valueOf(meta.get("conn_rsa_key")));
        } catch (Exception e) {
            ConnLog.error("ConnConfig", "no rsa key in the manifest", e);
            return null;
        }
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public ScheduledExecutorService getScheduler() {
        return executor;
    }

    public long getHandshakeTimeout() {
        return handshakeTimeout;
    }

    public void setHandshakeTimeout(long millis) {
        if (millis > 0) {
            handshakeTimeout = millis;
        }
    }

    public long getLoginTimeout() {
        return loginTimeout;
    }

    public void setLoginTimeout(long millis) {
        if (millis > 0) {
            loginTimeout = millis;
        }
    }

    /** A fresh object each call: the atom parameters, which refreshAtomInfo sends again. */
    public JSONObject getLoginParams() {
        try {
            // Built from the atom map on every call, so callers may change the object without
            // affecting later calls; any failure gives an empty object.
            return new JSONObject(AtomSdk.getAppEnv().getAtomMap());
        } catch (Exception e) {
            ConnLog.error("ConnConfig", "atom params unavailable", e);
            return new JSONObject();
        }
    }

    public Crypto getCrypto() {
        return crypto;
    }

    /** Seals the handshake with the server's RSA public key. */
    public static class Crypto {
        private volatile RsaKey key;

        Crypto(RsaKey key) {
            this.key = key;
        }

        public RsaKey getKey() {
            // Throws rather than returning null; encrypt wraps this in its own
            // IllegalStateException.
            RsaKey k = key;
            if (k == null) {
                throw new IllegalStateException("no rsa key");
            }
            return k;
        }

        public void setKey(RsaKey key) {
            // Null is ignored, so a loaded key is never cleared.
            if (key != null) {
                this.key = key;
            }
        }

        public byte[] encrypt(byte[] data) {
            try {
                // The key text is Base64 of an X.509 SubjectPublicKeyInfo, decoded and parsed
                // again on every call.
                PublicKey publicKey = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(getKey().key, Base64.DEFAULT)));
                // PKCS#1 v1.5 padding takes 11 bytes, so data may be at most the key size in bytes
                // minus 11, which is 245 bytes for a 2048-bit key.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                return cipher.doFinal(data);
            } catch (Exception e) {
                // Every failure, including a missing key or oversized data, surfaces as an
                // unchecked exception.
                throw new IllegalStateException("rsa encrypt failed", e);
            }
        }
    }
}
