/*
 * Maps connection callbacks and dispatched objects to link-quality events whose stat is 0 on
 * success and 1 on failure. Each event goes with its channel type to one EventReporter. Connect,
 * handshake, login, RTT and break events carry a fresh Network snapshot read from RttStats;
 * subscribe and unsubscribe events carry none. A heartbeat round trip is recorded in RttStats
 * before its event is built.
 */
package sdk.core.comm.setup.handler;

import java.util.List;

import app.conn.handshake.event.HandshakeResultEvent;
import app.conn.push.AckListener;
import app.conn.util.ConnLog;
import app.connect.event.ConnectFail;
import app.connect.event.ConnectSuccess;
import app.heartbeat.event.HeartbeatEvent;
import app.heartbeat.event.HeartbeatTimeoutEvent;
import app.link.quality.event.BreakEvent;
import app.link.quality.event.ConnectEvent;
import app.link.quality.event.HandshakeEvent;
import app.link.quality.event.LoginEvent;
import app.link.quality.event.SubscribeEvent;
import app.link.quality.event.UnsubscribeEvent;
import app.link.quality.report.EventFilter;
import app.link.quality.report.EventFlagger;
import app.link.quality.report.EventReporter;
import app.login.event.LoginResultEvent;
import app.rtt.RttStats;
import app.sdk.rtt.model.ChannelInfo;
import app.sdk.comm.core.subscribe.event.SubscribeResultEvent;
import app.sdk.rtt.model.RttEvent;
import app.subscribe.SubscribeParams;
import comm.facade.ConnectionManager;
import p.a.e.c.d.state.ConnStateListener;

/**
 * Turns connection states into link-quality events (connect, handshake, login, break, subscribe)
 * and heartbeat round trips into RTT reports and events, each with the network's state. Push ACKs
 * are logged.
 */
public class StateHandler implements ConnStateListener, AckListener {
    private static final String TAG = "StateHandler";

    private final EventReporter reporter;

    /**
     * The manager is used only to build the EventFlagger.
     */
    public StateHandler(ConnectionManager manager) {
        this.reporter = new EventReporter(new EventFilter(), new EventFlagger(manager));
    }

    @Override
    public void onChannelConnected(ConnectSuccess success, List<ConnectFail> fails) {
        // The winning address becomes the event. Failures of the same channel type are attached as
        // other failed addresses, and those of other types are dropped.
        ConnectEvent event = new ConnectEvent();
        event.stat = "0";
        event.host = success.address.ip;
        event.port = String.valueOf(success.address.port);
        event.cost = String.valueOf(success.cost);
        event.address_refresh_time = String.valueOf(success.address.createTime);
        Network net = new Network();
        event.net_status = net.status;
        event.net_score = net.score;
        event.stability_score = net.stability;
        event.wait_score = net.waitScore;
        addFailures(event, fails, success.type);
        reporter.report(event, success.type);
    }

    @Override
    public void onConnectFailed(List<ConnectFail> fails) {
        // A null or empty list reports nothing, since there is no address to describe.
        if (fails == null || fails.isEmpty()) {
            return;
        }
        // The first failure stands as the main event, and only later failures of its type are
        // attached. For fails [x:A, y:B, x:C] the event describes A with C listed, and B is left
        // out.
        ConnectFail first = fails.get(0);
        ConnectEvent event = new ConnectEvent();
        event.stat = "1";
        event.host = first.address.ip;
        event.port = String.valueOf(first.address.port);
        event.cost = String.valueOf(first.cost);
        event.cause = String.valueOf(first.cause);
        event.address_refresh_time = String.valueOf(first.address.createTime);
        Network net = new Network();
        event.net_status = net.status;
        event.net_score = net.score;
        event.stability_score = net.stability;
        event.wait_score = net.waitScore;
        // subList starts after the first entry, so that entry is not listed twice.
        addFailures(event, fails.subList(1, fails.size()), first.type);
        reporter.report(event, first.type);
    }

    /**
     * Null entries and entries of another type are skipped. type itself must not be null, since
     * equals is called on it.
     */
    private void addFailures(ConnectEvent event, List<ConnectFail> fails, String type) {
        if (fails == null) {
            return;
        }
        for (ConnectFail fail : fails) {
            if (fail == null || !type.equals(fail.type)) {
                continue;
            }
            ConnectEvent.FailedAddress failed = new ConnectEvent.FailedAddress();
            failed.host = fail.address.ip;
            failed.port = String.valueOf(fail.address.port);
            failed.cost = String.valueOf(fail.cost);
            failed.cause = String.valueOf(fail.cause);
            failed.address_refresh_time = String.valueOf(fail.address.createTime);
            event.other_failed_addrs.add(failed);
        }
    }

    /**
     * Both handshake callbacks report the same way, so a handshake that triggers both gives two
     * events.
     */
    @Override
    public void onHandshakeEnd(HandshakeResultEvent result) {
        reportHandshake(result);
    }

    @Override
    public void onHandshakeResult(HandshakeResultEvent result) {
        reportHandshake(result);
    }

    private void reportHandshake(HandshakeResultEvent result) {
        HandshakeEvent event = new HandshakeEvent();
        event.stat = result.success ? "0" : "1";
        event.host = result.address.ip;
        event.port = String.valueOf(result.address.port);
        event.cost = String.valueOf(result.cost);
        // The cause is empty on success. On failure it joins the result code value and the detail:
        // code 3 with detail timeout gives 3:timeout.
        event.cause = result.success ? "" : result.resCode.getValue() + ":" + result.detail;
        Network net = new Network();
        event.net_status = net.status;
        event.net_score = net.score;
        event.stability_score = net.stability;
        event.wait_score = net.waitScore;
        reporter.report(event, result.type);
    }

    /**
     * As with the handshake pair, both login callbacks report the same way, one event per call.
     */
    @Override
    public void onLoginEnd(LoginResultEvent result) {
        reportLogin(result);
    }

    @Override
    public void onLoginResult(LoginResultEvent result) {
        reportLogin(result);
    }

    private void reportLogin(LoginResultEvent result) {
        LoginEvent event = new LoginEvent();
        event.stat = result.success ? "0" : "1";
        event.host = result.address.ip;
        event.port = String.valueOf(result.address.port);
        event.cost = String.valueOf(result.cost);
        // Same cause format as the handshake, but it uses the login result's text where the
        // handshake uses its detail.
        event.cause = result.success ? "" : result.resCode.getValue() + ":" + result.text;
        Network net = new Network();
        event.net_status = net.status;
        event.net_score = net.score;
        event.stability_score = net.stability;
        event.wait_score = net.waitScore;
        reporter.report(event, result.type);
    }

    @Override
    public void onDispatch(Object object) {
        if (object instanceof HeartbeatEvent) {
            HeartbeatEvent heartbeat = (HeartbeatEvent) object;
            // Added to RttStats before the Network snapshot below is read, so the snapshot is
            // taken after this round trip is recorded.
            RttStats.getInstance().addRttReport(new RttEvent(heartbeat.rtt, heartbeat.type));
            // The fully qualified name tells this quality RttEvent apart from the imported model
            // RttEvent used just above.
            app.link.quality.event.RttEvent event = new app.link.quality.event.RttEvent();
            event.rtt = String.valueOf(heartbeat.rtt);
            Network net = new Network();
            event.net_status = net.status;
            event.net_score = net.score;
            event.stability_score = net.stability;
            event.wait_score = net.waitScore;
            reporter.report(event, heartbeat.type);
        } else if (object instanceof HeartbeatTimeoutEvent) {
            HeartbeatTimeoutEvent timeout = (HeartbeatTimeoutEvent) object;
            BreakEvent event = new BreakEvent();
            // Without an address, host and port stay unset; conn and the fixed cause are filled
            // either way.
            if (timeout.address != null) {
                event.host = timeout.address.ip;
                event.port = String.valueOf(timeout.address.port);
            }
            event.conn = timeout.type;
            event.cause = "heartbeat timeout";
            Network net = new Network();
            event.net_status = net.status;
            event.net_score = net.score;
            event.stability_score = net.stability;
            event.wait_score = net.waitScore;
            reporter.report(event, timeout.type);
        } else if (object instanceof SubscribeResultEvent) {
            SubscribeResultEvent result = (SubscribeResultEvent) object;
            // Only the unsubscribe action gives an UnsubscribeEvent, and any other action is
            // reported as a subscription. On failure the cause is the code value alone.
            if (SubscribeParams.UNSUBSCRIBE_ACTION.equals(result.action)) {
                UnsubscribeEvent event = new UnsubscribeEvent();
                event.stat = result.success ? "0" : "1";
                event.host = result.ip;
                event.port = result.port;
                event.cost = String.valueOf(result.cost);
                event.cause = result.success ? "" : String.valueOf(result.code.getValue());
                reporter.report(event, result.type);
            } else {
                SubscribeEvent event = new SubscribeEvent();
                event.stat = result.success ? "0" : "1";
                event.host = result.ip;
                event.port = result.port;
                event.cost = String.valueOf(result.cost);
                event.cause = result.success ? "" : String.valueOf(result.code.getValue());
                reporter.report(event, result.type);
            }
        }
    }

    /** The network's state from recent round trips (RttStats), as the quality events carry it. */
    private static final class Network {
        final String status;
        final String score;
        final String stability;
        final String waitScore;

        /**
         * Reads RttStats for the result and again for the score, so each event gets its own
         * snapshot of the stats at that moment.
         */
        Network() {
            ChannelInfo result = RttStats.getInstance().getResult();
            status = result.getNetStatus();
            score = String.valueOf(result.delayScore);
            stability = String.valueOf(result.stabilityScore);
            waitScore = String.valueOf(RttStats.getInstance().getScore());
        }
    }

    /**
     * The ack callbacks ignore the device id, and onAckSent also ignores the Throwable; only the
     * task list and code are logged.
     */
    @Override
    public void onPushReceived(long deviceId, List<String> tasks) {
        ConnLog.info(TAG, "push needs ack: " + tasks);
    }

    @Override
    public void onAckSent(long deviceId, List<String> tasks, int code, Throwable e) {
        ConnLog.info(TAG, "push ack sent: " + tasks + ", code=" + code);
    }

    @Override
    public void onAckReceived(long deviceId, List<String> tasks) {
        ConnLog.info(TAG, "push ack received: " + tasks);
    }
}
