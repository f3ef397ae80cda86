/*
 * Runs the key exchange for one connection channel. start() builds an encrypted request carrying a
 * fresh random key, sends it and arms a timeout that posts a timeout event. onMessage sends
 * handshake replies to onResponse; there the body is decrypted with that random key to get the
 * session key. Server codes for an expired RSA key, a reboot or an expired RC4 key start a new
 * handshake. Failures notify the channel and retry through the backoff, which runs start() again
 * on the shared executor. stop() clears the channel, and every path checks the channel for null,
 * so later callbacks and retries then do nothing.
 */
package app.conn.handshake;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.conn.AppContext;
import app.conn.callback.SendCallback;
import app.protocol.constants.ConnSettings;
import app.protocol.constants.ResCodes;
import app.sdk.comm.conn.common.crypto.RsaKey;
import app.sdk.comm.conn.common.crypto.SessionKey;
import app.sdk.comm.conn.common.crypto.SymmetricCipher;
import app.conn.address.Address;
import app.conn.message.ConnMessage;
import app.conn.util.ByteUtils;
import app.conn.util.ConnLog;
import app.retry.Backoff;
import app.retry.DelayedTask;
import app.connection.ConnChannel;
import app.conn.handshake.event.HandshakeErrorEvent;
import app.conn.handshake.event.HandshakeResultEvent;
import app.conn.handshake.event.HandshakeTimeoutEvent;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt64;

public class Handshake {

    private static final UInt16 HANDSHAKE_CMD = ConnSettings.CMD_HANDSHAKE;

    // handshake start timestamp
    private volatile long handshakeStart = ByteUtils.now();
    /**
     * Volatile because isConnected() may be read from other threads; it becomes true only after
     * the session key has been installed.
     */
    private volatile boolean handshakeDone = false;
    /**
     * Random key of the most recent request; both handshake replies and RSA-expiry bodies are
     * decrypted with it.
     */
    private volatile String token = "";

    /**
     * Reset on every reply and in stop(), so each new round of retries starts from its first
     * delay.
     */
    private final Backoff backoff;
    /**
     * Uses the configured handshake timeout; cancelled as soon as any handshake reply arrives.
     */
    private final DelayedTask timeoutTimer;

    /**
     * Not final because stop() sets it to null.
     */
    private ConnChannel connection;

    public Handshake(ConnChannel connection) {
        this.connection = connection;
        this.backoff = new Backoff(400, 1.5f, 2000);
        this.timeoutTimer = new DelayedTask(AppContext.getConfig().getExecutor(), AppContext.getConfig().getHandshakeTimeout(), TimeUnit.MILLISECONDS);
    }

    public static Handshake create(ConnChannel channel) {
        return new Handshake(channel);
    }

    public boolean isConnected() {
        return handshakeDone;
    }

    /**
     * Returns at once once stop() has cleared the channel, which also ends any chain of retries.
     */
    public void start() {
        final ConnChannel channel = connection;
        if (channel == null) {
            return;
        }
        final UInt64 uid = channel.getUserId();
        // Cleared before sending, so isConnected() reports false for the whole attempt, including
        // a re-handshake after an earlier success.
        this.handshakeDone = false;

        ConnLog.info("Handshake", formatMessage("start handshake"));
        this.handshakeStart = ByteUtils.now();
        final HandshakeRequest hs = new HandshakeRequest(uid, AppContext.getConfig());
        // Stored before the send, so a fast reply can already be decrypted with this request's
        // key.
        this.token = hs.getRandomKey();
        final byte[] data = hs.encode();

        final JSONObject extra = hs.buildExtra();

        // Called before send() so the channel is prepared for this user and address before the
        // request goes out.
        channel.prepareHandshake(uid.value, channel.getAddress());
        channel.send(HANDSHAKE_CMD, data,extra, new SendCallback() {
            @Override
            public void onFailed(int errCode, String reason) {
                ConnLog.error("Handshake", formatMessage(
                        String.format("send handshake request failed, code=%s  cause=%s", errCode, reason)));
                // The send error code becomes the result code, because no server code exists for a
                // request that never left.
                onHandshakeFailed(UInt16.of(errCode), String.format("outbound send failed: code=%s", errCode));
                reHandshake(String.format("[%s] send handshake failed, retry ...", channel.getId()));
            }

            @Override
            public void onSent() {
                ConnLog.info("Handshake", formatMessage("send handshake request success"));
            }
        });

        // Only posts an event; a timeout does not itself retry. A reply cancels the timer first.
        timeoutTimer.schedule(() -> {
            channel.postEvent(new HandshakeTimeoutEvent(timeoutTimer.getDelayMillis(), channel.getType(), channel.getAddress()));
        });
    }

    /**
     * The command is checked first, so a handshake reply carrying an error code is handled as a
     * failed handshake, not by the code branches. Messages matching none of these are ignored.
     */
    public void onMessage(ConnMessage msg) {
        if (msg.cmd.equals(HANDSHAKE_CMD)) {
            onResponse(msg);
        } else if (msg.code.equals(ResCodes.RSA_KEY_EXPIRED)) {
            onRsaKeyExpired(msg);
        } else if (msg.code.equals(ResCodes.SERVER_REBOOT)) {
            reHandshake("server reboot");
        } else if (msg.code.equals(ResCodes.RC4_EXPIRED)) {
            reHandshake("rc4 expired");
        }
    }

    private void onResponse(ConnMessage msg) {
        // Runs for success and failure alike, before the result is known.
        backoff.reset();
        timeoutTimer.cancel();
        if (ByteUtils.isSuccess(msg)) {
            onHandshakeSuccess(msg);
        } else {
            onHandshakeFailed(msg.code, "server code = " + msg.code);
        }
    }

    /**
     * Skipped after stop(); otherwise it reports the elapsed cost and the reason to the channel,
     * then schedules a retry.
     */
    private void onHandshakeFailed(UInt16 code, String reason) {
        final ConnChannel channel = connection;
        if (channel != null) {
            long cost = ByteUtils.now() - handshakeStart;

            ConnLog.warn("Handshake", formatMessage("on handshake failed, now retry: " + reason));
            final Address address = channel.getAddress();
            channel.notifyHandshakeFailed(new HandshakeResultEvent(false, code, cost, channel.getType(), channel.getUid(), reason, address));

            reHandshake("handshake failed");
        }
    }

    private void reHandshake(final String reason) {
        ConnLog.info("Handshake", formatMessage(String.format("reHandshake for reason: %s", reason)));
        ScheduledExecutorService ses = AppContext.getConfig().getExecutor();
        // The executor and backoff decide when start() runs again.
        backoff.runThrottled(ses, this::start);
    }


    /**
     * The body is decrypted with the token of the latest request and parsed as JSON with a key
     * field. Any error there counts as a failure that is reported with the server's own code and
     * retried.
     */
    private void onHandshakeSuccess(ConnMessage msg) {
        final ConnChannel channel = connection;
        if (channel != null) {
            long cost = ByteUtils.now() - handshakeStart;
            HandshakeResponse response;
            try {
                final String data = ByteUtils.bytesToString(SymmetricCipher.decrypt(msg.getBody(), token));
                response = HandshakeResponse.parse(data);
            } catch (Exception e) {
                onHandshakeFailed(msg.code, "invalid handshake response");
                return;
            }
            // The session key is set before handshakeDone, so isConnected() never reports true
            // before the key is in place.
            channel.setSessionKey(new SessionKey(response.key));
            this.handshakeDone = true;

            ConnLog.info("Handshake", formatMessage("handshake success"));
            final Address address = channel.getAddress();
            channel.notifyHandshakeSucceeded(new HandshakeResultEvent(true, msg.code, cost,
                    channel.getType(), channel.getUid(), "success", address));
        }
    }

    /**
     * The body holds a new RSA key encrypted with the token. It is installed in the shared config,
     * so the next request encrypts with it and puts its id in the header. A decrypt or parse error
     * posts an error event and does not retry.
     */
    private void onRsaKeyExpired(ConnMessage msg) {
        try {
            String data = ByteUtils.bytesToString(SymmetricCipher.decrypt(msg.getBody(), token));
            ConnLog.warn("Handshake", formatMessage("rsa key 过期, new key: " + data));
            RsaKey rsa = RsaKey.parse(data);
            AppContext.getConfig().getCrypto().setKey(rsa);
            reHandshake("rsa key expired");
        } catch (Exception e) {
            final ConnChannel channel = connection;
            if (channel != null) {
                channel.postEvent(new HandshakeErrorEvent(channel.getType(), e));
            }
        }
    }

    /**
     * Cancels the timer and resets the backoff before dropping the channel; callbacks that are
     * already pending see null and return.
     */
    public void stop() {
        this.handshakeDone = false;
        timeoutTimer.cancel();
        backoff.reset();
        this.connection = null;
    }

    private String formatMessage(String msg) {
        final ConnChannel channel = connection;
        String id = channel == null ? "null" : channel.getId();
        return String.format("[%s] %s", id, msg);
    }

}
