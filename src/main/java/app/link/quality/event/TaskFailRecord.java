package app.link.quality.event;

/**
 记录流程数据
 */
public class TaskFailRecord
{
	/**
	 taskid
	 */
	public String taskid;

	/**
	 uid
	 */
	public String uid;

	/**
	 task stat
	 */
	public String stat;

	/**
	 task cause
	 */
	public String cause;
}
