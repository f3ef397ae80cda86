/*
 * Runs hosts and rounds as a chain of scheduled steps rather than a loop. next probes one host,
 * the probe's onFinish schedules the next host, and after a round's last host the next round is
 * scheduled interval seconds later. finish reports to the callback at most once, whether the run
 * completes, a probe throws, scheduling is rejected or stop is called; any step still pending then
 * returns at once.
 */
package app.radar.base

import app.log.Logger
import app.sdk.radar.task.core.DialCallback
import app.sdk.radar.task.core.DialTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one probe kind: `total` rounds, each probing every host in turn, with `interval` seconds
 * between rounds. A closed config completes at once. Each probe is numbered by taskIndex.
 */
abstract class BasePingTask<T : BasePingConfig>(
    protected val config: T,
    val dialRadarName: String,
    protected val scheduler: ScheduledExecutorService
) : DialTask {

    abstract val mode: String

    override val type: String
        get() = mode

    protected val logTag: String
        get() = "LuBanRadar-$mode"

    @Volatile
    var taskIndex: Int = 0
        private set

    private val finished = AtomicBoolean(false)

    @Volatile
    private var callback: DialCallback? = null

    /**
     * Probes one address and calls onFinish when its result has been reported.
     */
    abstract fun ping(address: String, config: T, parentTaskTag: String, onFinish: () -> Unit)

    override fun executeTask(startTimeTag: String, callback: DialCallback) {
        this.callback = callback
        if (!config.open || config.total <= 0 || config.hosts.isEmpty()) {
            finish(null)
            return
        }
        next(startTimeTag, 0, 0)
    }

    private fun next(parentTaskTag: String, round: Long, hostIndex: Int) {
        if (finished.get()) {
            return
        }
        if (hostIndex >= config.hosts.size) {
            // Example: total 3 with two hosts makes six probes; once round 2 passes its last host,
            // 2 + 1 >= 3, so the run finishes.
            if (round + 1 >= config.total) {
                finish(null)
            } else {
                schedule(config.interval) { next(parentTaskTag, round + 1, 0) }
            }
            return
        }
        // Raised before each probe, so the first probe sees 1.
        taskIndex++
        try {
            ping(config.hosts[hostIndex], config, parentTaskTag) {
                // The next probe runs on the scheduler, not on the thread that reported this one.
                schedule(0) { next(parentTaskTag, round, hostIndex + 1) }
            }
        } catch (e: Throwable) {
            Logger.error(logTag, "$mode 拨测异常", e)
            finish("$mode error: $e")
        }
    }

    private fun schedule(delaySeconds: Long, block: () -> Unit) {
        try {
            scheduler.schedule(Runnable { block() }, delaySeconds, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // A rejected schedule, as from a shut-down executor, ends the run as interrupted
            // instead of leaving it waiting.
            finish("$mode schedule rejected: $e")
        }
    }

    private fun finish(interruptMsg: String?) {
        if (!finished.compareAndSet(false, true)) {
            return
        }
        // A stop before executeTask sets the callback marks the task finished without telling
        // anyone.
        val cb = callback ?: return
        if (interruptMsg == null) cb.onComplete() else cb.onInterrupted(interruptMsg)
    }

    override fun stop() {
        finish("$mode stopped")
    }
}
