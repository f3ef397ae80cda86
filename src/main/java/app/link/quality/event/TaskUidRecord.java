/*
 * A plain pair of task id and uid strings.
 */
package app.link.quality.event;

public class TaskUidRecord
{
	/**
	 taskid
	 */
	public String taskid;

	/**
	 uid
	 */
	public String uid;
}
