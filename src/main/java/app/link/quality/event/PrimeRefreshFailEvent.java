package app.link.quality.event;

import app.tracker.annotation.Event;
import app.tracker.constant.EventType;

/**
 强制主链检测更新失败
 */
@Event(md_eid = "link_config_prime_refresh_failed", isRealTime = false, md_etype = EventType.Quality)
public class PrimeRefreshFailEvent
{
	/**
	 强制主链路 http状态码
	 */
	public int status_code = -1;

	/**
	 强制主链路 错误码
	 */
	public int error_code = -1;

	/**
	 强制主链路失败原因
	 */
	public String failed_cause = "";

	/**
	 强制主链路失败类型
	 */
	public int failed_code;
}
