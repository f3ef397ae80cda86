/*
 * Describes the activation event as a class holding only private attribution fields, tagged
 * through @Event as real-time, basic-type and core-priority under the event id below.
 */
package event.activate

import app.tracker.annotation.Event
import app.tracker.constant.EventType
import app.tracker.event.Priority

@Event(
    isRealTime = true,
    md_etype = EventType.Basic,
    md_eid = "nvwa_activate",
    md_priority = Priority.Core
)
/**
 * Only af_appsflyer_id and af_package_name are non-null, so every caller must supply both; every
 * other field may be null.
 */
class ActivateEvent(
    private val af_install_referrer: String?,
    private val af_referrer_click_timestamp_seconds: Long?,
    private val af_install_begin_timestamp_seconds: Long?,
    private val af_referrer_click_timestamp_server_seconds: Long?,
    private val af_install_begin_timestamp_server_seconds: Long?,
    private val af_install_version: String?,
    private val af_google_play_instant: Boolean?,
    private val af_gaid: String?,
    private val af_appsflyer_id: String,
    private val af_package_name:String,
    private val af_conversation:Map<String,Any?>?
)
