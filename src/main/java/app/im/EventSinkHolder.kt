/*
 * Holds the one shared event sink, which ImStreamHandler sets and ImPlugin clears.
 */
package app.im

import io.flutter.plugin.common.EventChannel

object EventSinkHolder {
    //接收应用层事件传递的EventSink引用
    @JvmStatic
    var sink: EventChannel.EventSink? =
            null
}
