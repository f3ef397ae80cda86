/*
 * Stamps total_flag on connect, handshake and login events. It feeds the current connection from
 * ConnectionManager and the connection type into a separate KeyDedupGate per stage, so the flag
 * becomes "1" only when that stage has now been seen for every known channel. Other event types
 * pass through unchanged.
 */
package app.link.quality.report;

import app.connection.Connection;
import sdk.core.comm.client.CommClient;
import app.link.quality.event.ConnectEvent;
import app.link.quality.event.HandshakeEvent;
import app.link.quality.event.LoginEvent;
import app.link.quality.event.QualityEvent;
import app.link.quality.limit.KeyDedupGate;
import comm.facade.ConnectionManager;

public class EventFlagger
{
	/**
	 * Despite its name, this holds the ConnectionManager used to reach the current connection.
	 */
	private final ConnectionManager addressFlags;
	private final KeyDedupGate netFlags;
	private final KeyDedupGate connFlags;
	/**
	 * Connect events use reportFlags, handshake events use netFlags and login events use
	 * connFlags; each gate keeps its own round.
	 */
	private final KeyDedupGate reportFlags;

	public EventFlagger(ConnectionManager connectionManager)
	{
		this.addressFlags = connectionManager;
		this.netFlags = new KeyDedupGate();
		this.connFlags = new KeyDedupGate();
		this.reportFlags = new KeyDedupGate();
	}

	public QualityEvent markTotalFlag(QualityEvent qualityEvent, String connType)
	{
		if (qualityEvent instanceof ConnectEvent)
		{
			ConnectEvent event = (ConnectEvent) qualityEvent;
			// The connection type is the mark key. For example, if tcp and quic are both known,
			// the first tcp connect gets "0" and a following quic connect gets "1".
			boolean shouldRecord = reportFlags.shouldReport(getStatusInfo(), connType);
			event.total_flag = shouldRecord ? "1" : "0";
		}
		else if (qualityEvent instanceof HandshakeEvent)
		{
			HandshakeEvent event = (HandshakeEvent) qualityEvent;
			boolean shouldRecord = netFlags.shouldReport(getStatusInfo(), connType);
			event.total_flag = shouldRecord ? "1" : "0";
		}
		else if (qualityEvent instanceof LoginEvent)
		{
			LoginEvent event = (LoginEvent) qualityEvent;
			boolean shouldRecord = connFlags.shouldReport(getStatusInfo(), connType);
			event.total_flag = shouldRecord ? "1" : "0";
		}

		// The same object is returned after in-place changes.
		return qualityEvent;
	}

	private Connection getStatusInfo()
	{
		ConnectionManager connectionManager = addressFlags;
		// Any missing link in the chain yields a null connection, which KeyDedupGate accepts and
		// then counts only the loaded channel names.
		if (connectionManager == null)
		{
			return null;
		}

		CommClient client = connectionManager.getClient();
		if (client == null)
		{
			return null;
		}

		return client.getConnection();
	}
}
