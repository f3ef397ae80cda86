/*
 * Holds the string fields collected during the connection backup stage. Its event id is fixed
 * whatever connection type is passed, and it is reported as a non-real-time quality log.
 */
package app.link.quality.event;

/**
 连接备份阶段收集
 */
public class BackupEvent implements QualityEvent
{

	public String cost = "";
	public String code = "";

	public String conn_state = "";
	public String msg_count = "";

	@Override
	public String getEventId(String conn_type)
	{
		return "link_ca_backup";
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
