package app.link.quality.report;

import android.text.TextUtils;

import app.link.quality.event.QualityEvent;
import app.tracker.IkTracker;

public class EventReporter
{

	private final EventFilter filter;
	private final EventFlagger flagger;

	public EventReporter(EventFilter filter, EventFlagger flagger)
	{
		this.filter = filter;
		this.flagger = flagger;
	}

	/**
	 埋点请求
	 该方法不保证一定会进行埋点
	 需先通过 EventFilter 中的 passes 方法检查

	 @param event 质量事件对象 {@link QualityEvent}
	 @param connType 连接类型
	 */
	public void report(QualityEvent event, String connType)
	{
		// An empty or null connType is dropped before reaching the filter and the event ids.
		if (TextUtils.isEmpty(connType))
		{
			return;
		}

		if (!filter.passes(event, connType))
		{
			return;
		}

		//标记 total_flag
		if (flagger != null)
		{
			flagger.markTotalFlag(event, connType);
		}

		IkTracker
				.getInstance()
				.trackEventFlag(event, event.getEventId(connType), event.getLogType(), event.isRealTime());
	}
}
