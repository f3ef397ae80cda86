/*
 * Records the outcome of an unsubscribe call. EventFilter passes it only for tcp and does not
 * rate-limit it by stat.
 */
package app.link.quality.event;

/**
 取消订阅的事件
 */
public class UnsubscribeEvent implements QualityEvent
{
	public String stat = "";

	public String host = "";
	public String port = "";
	public String cost = "";
	public String cause = "";
	public String conn_state = "";

	@Override
	public String getEventId(String conn_type)
	{
		return "link_ca_unsubscribe";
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
