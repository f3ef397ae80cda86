/*
 * A single shared LogConfig whose isEnabled flag any caller may change at run time.
 */
package image.compress

/**
 * Switches of the image compressor. Logging is off until someone turns it on.
 */
object CompressConfig {
    val logConfig = LogConfig()

    class LogConfig {
        var isEnabled: Boolean = false
    }
}
