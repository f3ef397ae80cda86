/*
 * Forwards each finished call's RequestMetrics to the tracker through one shared instance; it
 * keeps no state of its own, so record takes no lock and refresh does nothing.
 */
package app.net.metrics.manager;

import app.tracker.IkTracker;

/**
 * Sends the metrics of finished calls to the tracker as quality events.
 */
public final class MetricsManager {

    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final MetricsManager INSTANCE = new MetricsManager();

    private MetricsManager() {
    }

    public static MetricsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs at every call creation. There is no reporting setting to reload, so nothing happens.
     */
    public void refresh() {
    }

    /**
     * One event per call, sent with the normal (not real-time) batch; the tracker drops it while
     * it is not initialised.
     */
    public void record(RequestMetrics metrics) {
        IkTracker.getInstance().trackEventFlag(metrics, "network_quality", "quality", false);
    }
}
