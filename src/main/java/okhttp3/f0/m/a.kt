/*
 * Abstract Closeable base taking a client flag plus an okio source and sink.
 */
package okhttp3.f0.m

import java.io.Closeable
import okio.BufferedSink
import okio.BufferedSource

abstract class a(client: Boolean, source: BufferedSource, sink: BufferedSink) :
    Closeable
