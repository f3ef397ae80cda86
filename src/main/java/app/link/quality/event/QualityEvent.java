/*
 * The contract every reported quality event implements for EventReporter.
 */
package app.link.quality.event;

public interface QualityEvent
{
	String getEventId(String conn_type);

	String getLogType();

	boolean isRealTime();
}
