package p.a.e.e.push.report.event;

/**
 * Holds one push-click report filled by PushReporter.reportClick; it has the same fields and
 * defaults as ArriveEvent.
 */
public class ClickEvent {
	public String task_id = "";
	public String timestamp = "";
	public String msg_timestamp = "";
	public String agg_type = "";
	public String push_type = "";
	public int is_notify = 0;
	public int notify_enabled = 0;
	public String brand = "";
	public String model = "";
	public String build_incremental = "";
}
