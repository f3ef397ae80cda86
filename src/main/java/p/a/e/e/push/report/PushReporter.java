/*
 * Builds push analytics events and hands each to IkTracker.trackEventFlag under a fixed event
 * name. There are three kinds: the notification-permission switch state, a push arrival and a push
 * click. Arrival and click fill the same fields from the push's JSON payload (taskid, timestamp,
 * agg_type), the current time, the notification permission and the device's Build values. They
 * differ only in is_notify and in the event name.
 */
package p.a.e.e.push.report;

import android.content.Context;

import org.json.JSONObject;

import app.tracker.IkTracker;
import p.a.e.e.push.report.event.ArriveEvent;
import p.a.e.e.push.report.event.ClickEvent;
import p.a.e.e.push.report.event.SwitchEvent;
import p.a.e.e.push.util.PushUtils;

public class PushReporter {
	public static void reportPushSwitch(Context context) {
		SwitchEvent switchEvent = new SwitchEvent();
		switchEvent.status = PushUtils.areNotificationsEnabled(context) ? "on" : "off";
		IkTracker.getInstance().trackEventFlag(switchEvent, "push_switch_moni", "action", false);
	}

	public static void reportArrive(Context context, String push_type, JSONObject jsonObject) {
		ArriveEvent arriveEvent = new ArriveEvent();
		// optString returns "" for absent keys, so missing payload fields are sent as empty
		// strings. jsonObject itself must be non-null.
		arriveEvent.task_id = jsonObject.optString("taskid");
		// timestamp is the moment of reporting in epoch milliseconds, while msg_timestamp is
		// copied from the payload.
		arriveEvent.timestamp = String.valueOf(System.currentTimeMillis());
		arriveEvent.msg_timestamp = jsonObject.optString("timestamp");
		arriveEvent.agg_type = jsonObject.optString("agg_type");
		arriveEvent.push_type = push_type;
		// 0 marks an arrival; reportClick sends 1 for the same field.
		arriveEvent.is_notify = 0;
		arriveEvent.notify_enabled = (PushUtils.areNotificationsEnabled(context) ? 1 : 0);
		arriveEvent.brand = android.os.Build.BRAND;
		arriveEvent.model = android.os.Build.MODEL;
		arriveEvent.build_incremental = android.os.Build.VERSION.INCREMENTAL;
		IkTracker.getInstance().trackEventFlag(arriveEvent, "lb_push_arrive", "action", false);
	}

	/**
	 * Parameter order differs from reportArrive: the JSON comes before push_type here.
	 */
	public static void reportClick(Context context, JSONObject jsonObject, String push_type) {
		ClickEvent clickEvent = new ClickEvent();
		clickEvent.task_id = jsonObject.optString("taskid");
		clickEvent.timestamp = String.valueOf(System.currentTimeMillis());
		clickEvent.msg_timestamp = jsonObject.optString("timestamp");
		clickEvent.agg_type = jsonObject.optString("agg_type");
		clickEvent.push_type = push_type;
		clickEvent.is_notify = 1;
		clickEvent.notify_enabled = (PushUtils.areNotificationsEnabled(context) ? 1 : 0);
		clickEvent.brand = android.os.Build.BRAND;
		clickEvent.model = android.os.Build.MODEL;
		clickEvent.build_incremental = android.os.Build.VERSION.INCREMENTAL;

		IkTracker.getInstance().trackEventFlag(clickEvent, "lb_push_click", "action", false);
	}
}
