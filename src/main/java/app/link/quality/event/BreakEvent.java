/*
 * Records a broken connection: the address, the cause, the active list and the network scores. Its
 * event id depends on the connection type, and EventFilter lets it through for both tcp and quic.
 */
package app.link.quality.event;

import java.util.List;

public class BreakEvent implements QualityEvent
{
	public String host = "";
	public String port = "";
	public String conn = "";
	public String cause = "";
	public String conn_state = "";
	/**
	 * Unlike ConnectEvent and LoginEvent, this list starts as null, so whoever fills the event
	 * must assign it.
	 */
	public List<String> active = null;

	// 网络状态
	public String net_status = "";
	public String net_score = "";
	public String stability_score = "";
	public String wait_score = "";

	@Override
	public String getEventId(String conn_type)
	{
		// conn_type must not be null here, because equalsIgnoreCase is called on it.
		if (conn_type.equalsIgnoreCase("tcp"))
		{
			return "link_ca_conn_break";
		}

		// Any other type is embedded in the id; for example, "quic" gives link_ca_quic_conn_break.
		return String.format("link_ca_%s_conn_break", conn_type);
	}

	@Override
	public String getLogType()
	{
		return "quality";
	}

	@Override
	public boolean isRealTime()
	{
		return false;
	}
}
