/*
 * Measures a PING command's round trip over one TCP channel and reports each result to a
 * PingCallback. The constructor builds the channel configuration, subscribes responseListener to
 * inbound packets and binds the cost calculator to the channel. connect must come before ping,
 * because building a packet needs the message factory that connect creates. Each ping that has a
 * callback is tracked by its packet sequence number in four concurrent maps. A send failure, a
 * server response or a whole-request timeout then claims those entries. The timeout stays silent
 * once another path has removed the callback.
 */
package app.tcpping;

import android.content.Context;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.atom.model.AtomSdk;
import app.tcpping.conn.PingConnectionListener;
import app.tcpping.conn.TcpPingChannel;
import app.tcpping.conn.core.config.TcpPingConfig;
import app.tcpping.conn.core.listener.ChannelListener;
import app.tcpping.conn.core.message.MessageCallback;
import app.core.tcpping.conn.protocol.PingProtocol;
import tcpping.conn.protocol.code.CmdCodes;
import tcpping.conn.util.TcpPingUtils;
import app.tcpping.conn.util.device.AndroidDeviceInfo;
import app.retry.DelayedTask;
import app.tcpping.cost.CostCalculator;
import app.tcpping.log.Logger;
import app.tcpping.report.PingCallback;
import app.tcpping.report.PingReport;

import tech.fenmeria.comm.conn.core.uint.UInt16;
import tech.fenmeria.comm.conn.core.uint.UInt32;

public class TcpPingClient {
    private final Logger logger = new Logger();
    private final CostCalculator costCalculator = new CostCalculator();

    /**
     * These four maps are keyed by the ping packet's sequence number and are filled together in
     * ping.
     */
    private final ConcurrentHashMap<Integer, PingCallback> pendingCallbacks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Long> startTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Long> packetSizes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, DelayedTask> timeoutTasks = new ConcurrentHashMap<>();

    /**
     * Held while the response and timeout paths remove a sequence's entries, so exactly one of
     * those two claims the callback.
     */
    private final Object lock = new Object();
    private final TcpPingConfig config;
    private final TcpPingChannel connection;

    private final ChannelListener responseListener = new ChannelListener() {
        @Override
        public void onMessage(PingProtocol packet) {
            // Only PING packets are handled; null packets and other commands are ignored.
            if (packet != null && CmdCodes.PING.equals(packet.cmd)) {
                handleResponse(packet);
            }
        }
    };

    public TcpPingClient(Context context, String host, int port, long encryptCodec, long timeoutSecs) {
        // Seconds become milliseconds for the connect, handshake and request limits: 5 gives 5000.
        // The value must fit in an int after multiplying.
        int timeout = (int) (timeoutSecs * 1000L);
        TcpPingConfig tcpPingConfig = new TcpPingConfig();
        tcpPingConfig.encryptCodec = UInt32.of(encryptCodec);
        tcpPingConfig.deviceInfo = new AndroidDeviceInfo(context);
        tcpPingConfig.connectTimeoutMs = timeout;
        tcpPingConfig.handshakeTimeoutMs = timeout;
        tcpPingConfig.requestTimeoutMs = timeout;
        tcpPingConfig.host = host;
        tcpPingConfig.port = port;
        // The token is read each time the supplier is called, so it follows the current session
        // id.
        tcpPingConfig.tokenSupplier = () -> AtomSdk.getAppEnv().getAtomModel().getSessionId();
        tcpPingConfig.logger = logger;

        TcpPingChannel channel = new TcpPingChannel(tcpPingConfig);
        channel.addListener(this.responseListener);
        this.costCalculator.bind(channel);

        this.config = tcpPingConfig;
        this.connection = channel;
    }

    public void connect(long connectTimeout, PingConnectionListener listener) {
        this.connection.connect(connectTimeout, listener);
    }

    /**
     * timeoutTasks is not cleared, but any timeout that still fires finds no callback and returns
     * without reporting.
     */
    public void close() {
        this.costCalculator.release();
        this.connection.close();
        this.connection.removeListener(responseListener);
        this.pendingCallbacks.clear();
        this.startTimes.clear();
        this.packetSizes.clear();
    }

    public void ping(long packetSize, long timeoutSecs, PingCallback callback) {
        String tcpTarget = this.config.host;
        int port = this.config.port;
        this.logger.info("TcpPingConnection", String.format(Locale.ENGLISH, "tcp ping start ----> %s(:%d), package size = %d", tcpTarget, port, packetSize));

        // buildPacket needs the message factory created by TcpPingChannel.connect.
        final PingProtocol packet = this.connection.buildPacket(CmdCodes.PING, null);
        // The long size is cast to int and becomes a zero-filled body; a negative size gives an
        // empty body.
        packet.body = this.createPayload((int) packetSize);
        packet.bodyLength = UInt16.of(packet.body.length);
        // The sequence number is the key that handleResponse and the timeout use to find this
        // ping.
        final int seq = packet.seq.getValue();

        DelayedTask timeoutTask = null;
        // Without a callback nothing is tracked and no timeout is scheduled, so any reply is
        // dropped in handleResponse.
        if (callback != null) {
            timeoutTask = new DelayedTask(this.config.getScheduler(), timeoutSecs, TimeUnit.SECONDS);
            this.pendingCallbacks.put(seq, callback);
            this.startTimes.put(seq, TcpPingUtils.now());
            this.packetSizes.put(seq, packetSize);
            this.timeoutTasks.put(seq, timeoutTask);
        }

        // The flag is set on the send-completion thread and read on the timeout thread. It shows
        // in the timeout message whether the bytes ever left.
        final AtomicBoolean outboundSuccess = new AtomicBoolean(false);
        this.connection.sendPacket(packet, new MessageCallback() {
            @Override
            public void onFailure(int code, Throwable cause, JSONObject body, long costMs) {
                logger.error("TcpPingConnection", String.format(Locale.ENGLISH, "tcp ping failed ----> %s(:%d), package size = %d", tcpTarget, port, packetSize), cause);
                if (callback == null) return;

                // These removals are not done under the lock. The timeout task is left scheduled,
                // but it returns early because the callback entry is gone.
                pendingCallbacks.remove(seq);
                startTimes.remove(seq);
                packetSizes.remove(seq);
                timeoutTasks.remove(seq);

                String errorMsg = "code: " + code + ", cause:" + cause + ", " + describeChannelError();
                PingReport pingReport = new PingReport();
                pingReport.success = false;
                pingReport.errorCode = code;
                pingReport.errorMsg = errorMsg;
                pingReport.data = costCalculator.buildData(packetSize, costMs);
                callback.onFailure(code, errorMsg, cause, pingReport);
            }

            @Override
            public void onSuccess(JSONObject body, long costMs) {
                outboundSuccess.set(true);
                logger.info("TcpPingConnection", String.format(Locale.ENGLISH, "tcp ping send outbound success ----> %s(:%d), package size = %d", tcpTarget, port, packetSize));
            }
        });

        // The timeout is scheduled after sendPacket. If the send fails at once, for example on an
        // inactive channel, the entries are already removed, and the task returns early when it
        // runs.
        if (timeoutTask != null) {
            timeoutTask.schedule(() -> {
                synchronized (lock) {
                    // A send failure has already reported this seq.
                    if (pendingCallbacks.remove(seq) == null) {
                        return;
                    }
                    startTimes.remove(seq);
                    packetSizes.remove(seq);
                    timeoutTasks.remove(seq);
                }
                PingReport pingReport = new PingReport();
                pingReport.success = false;
                pingReport.errorCode = 2005;
                pingReport.errorMsg = "whole timeout: outbound success = " + outboundSuccess.get() + ", " + describeChannelError();
                // The reported cost is the full timeout in milliseconds: 3 seconds gives 3000.
                pingReport.data = costCalculator.buildData(packetSize, timeoutSecs * 1000L);
                // The message argument is empty; the details are only in pingReport.errorMsg.
                callback.onFailure(2005, "", null, pingReport);
            });
        }
    }

    private void handleResponse(PingProtocol packet) {
        Long pingCost;
        Long packageSize;
        PingCallback callback;
        DelayedTask timeoutTask;

        logger.info("TcpPingConnection", "tcp ping response ----> seq=" + packet.seq);

        UInt16 seq = packet.seq;
        // A response without a sequence number cannot be matched to a ping and is dropped.
        if (seq == null) return;

        int seqNumber = seq.getValue();
        // All four entries are taken under the lock, so the timeout task sees either all of them
        // or none.
        synchronized (this.lock) {
            callback = this.pendingCallbacks.remove(seqNumber);
            pingCost = this.startTimes.remove(seqNumber);
            packageSize = this.packetSizes.remove(seqNumber);
            timeoutTask = this.timeoutTasks.remove(seqNumber);
        }

        // The timeout is cancelled even when no callback is tracked, so the task never fires for a
        // sequence that was answered.
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }

        // Nothing is reported for untracked, already timed-out or closed pings.
        if (callback == null || pingCost == null || packageSize == null) return;

        // The elapsed time is the difference of two TcpPingUtils.now readings: a start of 1000 and
        // a reply at 1042 give 42.
        long costMs = TcpPingUtils.now() - pingCost;

        PingReport pingReport = new PingReport();
        pingReport.data = this.costCalculator.buildData(packageSize, costMs);

        boolean isSuccess = TcpPingUtils.isSuccess(packet);
        if (isSuccess) {
            pingReport.success = true;
            pingReport.errorCode = 0;
            pingReport.errorMsg = "";

            callback.onSuccess(pingReport);
            return;
        }


        // A rejected ping reports the server's result code and text to the callback. The report
        // message gets a "failed from server" prefix.
        int errorCode = packet.rescode.getValue();
        String errorMsg = packet.text;

        pingReport.success = false;
        pingReport.errorCode = errorCode;
        pingReport.errorMsg = "failed from server: " + errorMsg;

        callback.onFailure(errorCode, errorMsg, null, pingReport);
    }

    private byte[] createPayload(int size) {
        // A negative size is clamped to 0, so the payload is never a negative-length array.
        int payloadSize = Math.max(size, 0);
        byte[] payload = new byte[payloadSize];
        for (int i = 0; i < payloadSize; i++) {
            payload[i] = 0;
        }
        return payload;
    }

    public String describeChannelError() {
        // The error is the last one recorded by the channel's pipeline, and it is null before any
        // error.
        return "channel error:" + this.connection.getError();
    }
}
