/*
 * Describes a received message that failed to parse: its header fields, the cause and the network
 * scores. EventFilter's type check lets this event through only on tcp connections.
 */
package app.link.quality.event;

/**
 收到消息 解析失败 事件
 */
public class ParseFailEvent implements QualityEvent
{
	public String host = "";
	public String port = "";
	public String cmd = "";
	public String seq = "";
	public String version = "";
	public String rescode = "";
	public String body_len = "";
	public String cause = "";

	public String conn_state = "";

	//网络状态
	public String net_status = "";
	public String net_score = "";
	public String stability_score = "";
	public String wait_score = "";

	@Override
	public String getEventId(String conn_type)
	{
		// The id is the same for every connection type.
		return "link_ca_parse_fail";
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
