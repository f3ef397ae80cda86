/*
 * Supplies a factory lambda that builds a new two-thread scheduled thread pool each time it is
 * invoked.
 */
package net.bridatro.executor

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object ExecutorProvider {

    val factory: () -> ScheduledExecutorService = object : () -> ScheduledExecutorService {
        override fun invoke(): ScheduledExecutorService = Executors.newScheduledThreadPool(2)
    }
}
