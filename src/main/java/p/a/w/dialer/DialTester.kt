/*
 * Runs a configured set of network probe tasks one after another on a scheduled executor and
 * reports when the run ends. startDial builds a linked queue with one task for each non-null ping
 * or trace-route sub-config, in a fixed order. It hands the queue's iterator to runTasks, which
 * schedules each task one second after the previous one completes or is interrupted, chaining
 * through the callbacks. Only one task runs at a time, and currentTask holds it so that stop can
 * reach it. The volatile cancelled flag is checked before and inside each scheduled step; it ends
 * the chain early but still calls the finish callback.
 */
package p.a.w.dialer

import app.log.Logger
import app.radar.model.RadarConfigModel
import app.sdk.radar.task.core.DialCallback
import app.sdk.radar.task.core.DialTask
import app.ping.http.HttpPingTask
import net.daldavio.IcmpPingTask
import net.bridatro.executor.ExecutorProvider
import net.bridatro.tcpping.TcpPingTask
import net.bridatro.traceroute.TraceRouteTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class DialTester(private val scheduler: ScheduledExecutorService = ExecutorProvider.factory.invoke()) {
    /**
     * Written by stop from any thread and read on the scheduler thread, so volatile makes the
     * write visible; nothing resets it, so after stop every later startDial finishes at once.
     */
    @Volatile
    private var cancelled = false
    /**
     * Set when a task starts and cleared in both of its callbacks, so stop only reaches the task
     * in flight.
     */
    @Volatile
    private var currentTask: DialTask? = null

    /**
     * onFinish runs synchronously on the caller's thread when the config is disabled or the tester
     * is cancelled; otherwise it runs later, from the scheduler side, once the queue drains or
     * cancellation is seen.
     */
    fun startDial(configModel: RadarConfigModel, onFinish: () -> Unit) {
        Logger.d("LuBanRadar", "执行拨测, 配置=$configModel")
        if (!configModel.enable) {
            onFinish()
            return
        }
        if (cancelled) {
            Logger.d("LuBanRadar", "停止拨测执行, 配置=$configModel")
            onFinish()
            return
        }
        // A config with no sub-configs gives an empty queue, and runTasks then calls onFinish
        // immediately.
        val iterator = buildTaskQueue(configModel).iterator()
        runTasks(iterator, 0L, System.currentTimeMillis()) {
            Logger.d("LuBanRadar", "拨测任务已经完成")
            onFinish.invoke()
        }
    }

    /**
     * 停止拨测
     */
    fun stop() {
        cancelled = true
        currentTask?.stop()
    }

    /**
     * 任务执行
     */
    private fun runTasks(iterator: Iterator<DialTask>, lastRun: Long, startTime: Long, onFinish: () -> Unit) {
        if (!iterator.hasNext()) {
            onFinish.invoke()
            return
        }
        if (cancelled) {
            Logger.d("LuBanRadar", "终止拨测执行")
            onFinish.invoke()
            return
        }
        // The next step is scheduled only from a task callback, so the iterator is advanced one
        // step at a time and never concurrently.
        scheduler.schedule(Runnable {
            // Checked again here because stop may be called during the one-second delay.
            if (cancelled) {
                Logger.d("LuBanRadar", "终止拨测执行")
                onFinish.invoke()
                return@Runnable
            }
            val task = iterator.next().also {
                currentTask = it
            }
            Logger.d("LuBanRadar", "开始执行" + task.type + " 类型的拨测任务")
            // Every task in one run receives the same start time, in epoch milliseconds, as a
            // string.
            task.executeTask(startTime.toString(), object : DialCallback {
                override fun onComplete() {
                    currentTask = null
                    Logger.d("LuBanRadar", task.type + " 类型的拨测任务已经全部执行完成")
                    runTasks(iterator, lastRun, startTime, onFinish)
                }

                // An interruption does not end the run; the chain moves on to the next task just
                // as on completion.
                override fun onInterrupted(msg: String) {
                    currentTask = null
                    Logger.w("LuBanRadar", task.type + " 的拨测任务执行中断，因为：" + msg)
                    runTasks(iterator, lastRun, startTime, onFinish)
                }

            })
        }, 1L, TimeUnit.SECONDS)
    }

    private fun buildTaskQueue(configModel: RadarConfigModel): TaskQueue {
        val taskQueue = TaskQueue()
        // A null name is passed to the tasks as an empty string.
        val name = configModel.dialRadarName ?: ""
        configModel.icmpPingConfigModel?.let {
            taskQueue.add(IcmpPingTask(it, name, scheduler))
        }
        configModel.tcpPingConfigModel?.let {
            taskQueue.add(TcpPingTask(it, name, scheduler))
        }
        configModel.httpPingConfigModel?.let {
            taskQueue.add(HttpPingTask(it, name, scheduler))
        }
        configModel.traceRouteConfigModel?.let {
            taskQueue.add(TraceRouteTask(it, name, scheduler))
        }
        return taskQueue
    }

    /**
     * Singly linked FIFO that keeps insertion order, so tasks run in the order buildTaskQueue adds
     * them.
     */
    private class TaskQueue : Iterable<DialTask> {
        private var size: Int = 0
        private var head: TaskNode? = null
        private var tail: TaskNode? = null

        fun add(task: DialTask) {
            val node = TaskNode(task, null)

            if (head == null) {
                head = node
                tail = node
            } else {
                // tail is non-null whenever head is, because the first add sets both.
                tail!!.next = node
                tail = node
            }
            ++size
        }

        override fun iterator(): Iterator<DialTask> {
            return TaskQueueIterator(head)
        }

        private class TaskQueueIterator internal constructor(private var node: TaskNode?) : Iterator<DialTask> {

            override fun hasNext(): Boolean {
                return this.node != null
            }

            /**
             * Past the end it throws instead of returning a value, so callers check hasNext first,
             * as runTasks does.
             */
            override fun next(): DialTask {
                if (this.node == null)
                    throw IllegalArgumentException("已经没有更多了，请先通过hasNext判断是否有更多任务")

                val task = node!!.task
                node = node!!.next
                return task
            }
        }

        class TaskNode(val task: DialTask, var next: TaskNode?)
    }

}
