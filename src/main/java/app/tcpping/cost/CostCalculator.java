/*
 * Attaches an inner handler to a channel and remembers how long connect, handshake and login took
 * on their last success. buildData then copies those costs, with the caller's packet size and
 * request cost, into one PingData. bind must come before the events it should record.
 */
package app.tcpping.cost;

import app.tcpping.conn.TcpPingChannel;
import app.tcpping.conn.event.ChannelHandler;
import app.tcpping.report.PingReport;

/**
 * Records the connect, handshake and login costs of a channel for the ping report.
 */
public class CostCalculator {
    /**
     * Volatile so that costs written by the channel's callbacks are seen by whichever thread
     * builds the report. A stage that never succeeded reports 0.
     */
    private volatile long connectCost;
    private volatile long handshakeCost;
    private volatile long loginCost;
    private TcpPingChannel channel;

    private final ChannelHandler handler = new ChannelHandler() {
        @Override
        public void onConnectSuccess(String host, int port, long used) {
            connectCost = used;
        }

        @Override
        public void onHandshakeSuccess(long timeout, long used) {
            handshakeCost = used;
        }

        @Override
        public void onLoginSuccess(long used) {
            loginCost = used;
        }
    };

    public void bind(TcpPingChannel channel) {
        this.channel = channel;
        channel.addHandler(handler);
    }

    public void release() {
        if (channel != null) {
            channel.removeHandler(handler);
            channel = null;
        }
    }

    public PingReport.PingData buildData(long packetSize, long requestCost) {
        PingReport.PingData data = new PingReport.PingData();
        data.tcpConnectCost = connectCost;
        data.tcpHandshakeCost = handshakeCost;
        data.tcpLoginCost = loginCost;
        data.tcpRequestCost = requestCost;
        data.packetSize = packetSize;
        return data;
    }
}
