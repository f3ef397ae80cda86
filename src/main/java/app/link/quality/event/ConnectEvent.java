/*
 * Carries the result of the connection-establishment stage: the target address, cost, cause,
 * network scores and other addresses that also failed. On its way to the tracker, EventFilter
 * rate-limits it when it failed, and EventFlagger sets total_flag to "1" or "0".
 */
package app.link.quality.event;

import java.util.ArrayList;
import java.util.List;

/**
 连接建立阶段收集
 */

public class ConnectEvent implements QualityEvent
{
	/**
	 * EventFilter treats "0" as success and lets it through unthrottled; any other value is
	 * handled as a failure.
	 */
	public String stat = "";

	public String host = "";
	public String port = "";
	public String cost = "";
	public String cause = "";
	public String conn_state = "";

	public String address_refresh_time = "";
	/**
	 * This list is initialized empty, not null.
	 */
	public List<String> active = new ArrayList<>();

	//流程状态
	public String total_flag = "0";

	//失败地址列表
	public List<FailedAddress> other_failed_addrs = new ArrayList<>();

	//网络状态
	public String net_status = "";
	public String net_score = "";
	public String stability_score = "";
	public String wait_score = "";

	/**
	 * EventFilter rate-limits each non-null entry by host, port and cause, alongside the main
	 * address.
	 */
	public static class FailedAddress
	{
		public String host = "";
		public String port = "";
		public String cost = "";
		public String cause = "";

		public String address_refresh_time = "";
	}

	@Override
	public String getEventId(String conn_type)
	{
		// conn_type must be non-null; "tcp" in any letter case maps to the plain id.
		if (conn_type.equalsIgnoreCase("tcp"))
		{
			return "link_ca_connect";
		}

		return String.format("link_ca_%s_connect", conn_type);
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
