/*
 * Holds a global logging switch, off by default, and an AndroidLogger-backed logger.
 */
package app.chat.log

object LogConfig {

    private var enabled = false

    @JvmStatic
    var logger: Logger = AndroidLogger()
        private set

    @JvmStatic
    fun isEnabled(): Boolean {
        return enabled
    }

    fun setEnabled(enabled: Boolean) = apply {
        this.enabled = enabled
    }

}
