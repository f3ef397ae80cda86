/*
 * Carries the result of the login stage. Failed logins are rate-limited per address and cause in
 * EventFilter, and EventFlagger sets total_flag through the gate it keeps for logins.
 */
package app.link.quality.event;

import java.util.ArrayList;
import java.util.List;

/**
 连接登录阶段收集
 */
public class LoginEvent implements QualityEvent
{

	/**
	 * EventFilter compares this with "0"; any other value counts as a failed login.
	 */
	public String stat = "";

	public String host = "";
	public String port = "";
	public String cost = "";
	public String cause = "";
	public String conn_state = "";

	public String address_refresh_time = "";
	public List<String> active = new ArrayList<>();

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
		// For example, "quic" produces link_ca_quic_login, and "TCP" produces link_ca_login.
		return  "tcp".equalsIgnoreCase(conn_type) ? "link_ca_login" : String.format("link_ca_%s_login", conn_type);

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
