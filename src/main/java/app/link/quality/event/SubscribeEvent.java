/*
 * Records the outcome of a subscribe call. EventFilter applies no rate limit to it, and it passes
 * only on tcp connections.
 */
package app.link.quality.event;

public class SubscribeEvent implements QualityEvent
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
		return "link_ca_subscribe";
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
