/*
 * Exposes one scheduled executor for code that needs to time or defer work.
 */
package app.conn;

import java.util.concurrent.ScheduledExecutorService;

public interface ConnScheduler {
    ScheduledExecutorService getExecutor();
}
