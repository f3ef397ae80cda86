/*
 * Carries the notification-permission state that PushReporter.reportPushSwitch sends.
 */
package p.a.e.e.push.report.event;

public class SwitchEvent {

	/**
	 * on在系统通知栏设置内开启
	 * off在系统通知栏设置内关闭
	 */
	public String status = "";

}
