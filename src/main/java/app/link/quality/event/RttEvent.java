/*
 * Holds an RTT probe result with location and network-score fields. The id is fixed, and
 * EventFilter passes it only when the connection type is tcp.
 */
package app.link.quality.event;

/**
 rtt探测结果
 */

public class RttEvent implements QualityEvent
{
	public String rtt = "";

	public String coutry = "";
	public String provience = "";
	public String city = "";

	public String net_status = "";
	public String net_score = "";
	public String stability_score = "";
	public String wait_score = "";

	@Override
	public String getEventId(String conn_type)
	{
		return "link_ca_conn_rtt";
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
