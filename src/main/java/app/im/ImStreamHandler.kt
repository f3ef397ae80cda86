/*
 * Stores the Flutter event sink in EventSinkHolder while Dart listens and clears it on cancel.
 */
package app.im

import io.flutter.plugin.common.EventChannel

internal class ImStreamHandler : EventChannel.StreamHandler {

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        EventSinkHolder.sink = events
    }

    override fun onCancel(arguments: Any?) {
        EventSinkHolder.sink = null
    }
}
