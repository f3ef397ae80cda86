/*
 * Carries the result of the handshake stage. EventFilter rate-limits failed handshakes per address
 * and cause, and EventFlagger stamps total_flag from its own dedup gate before the event is
 * tracked.
 */
package app.link.quality.event;

import java.util.List;

public class HandshakeEvent implements QualityEvent
{

	/**
	 * "0" means success and skips the rate limit in EventFilter; any other value is rate-limited.
	 */
	public String stat = "";

	public String host = "";
	public String port = "";
	public String cost = "";
	public String cause = "";
	public String conn_state = "";

	public String address_refresh_time = "";

	/**
	 * This list starts as null, unlike LoginEvent's, which starts as an empty list.
	 */
	public List<String> active = null;
	//流程状态
	public String total_flag = "0";

	// 网络状态
	public String net_status = "";
	public String net_score = "";
	public String stability_score = "";
	public String wait_score = "";

	@Override
	public String getEventId(String conn_type)
	{
		// Because the constant is the receiver, a null conn_type yields the formatted branch
		// rather than an exception.
		return "tcp".equalsIgnoreCase(conn_type) ? "link_ca_handshake" : String.format("link_ca_%s_handshake", conn_type);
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
