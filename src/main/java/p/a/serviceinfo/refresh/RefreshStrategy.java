/*
 * An abstract on/off switch that ConfigStore polls, with one implementation flipped by its holder.
 */
package p.a.serviceinfo.refresh;

/**
 * Decides whether ConfigStore keeps refreshing its key-to-URL map from the service-info server.
 * The store asks it before each scheduled refresh.
 */
public abstract class RefreshStrategy {

    public abstract boolean isEnabled();

    /**
     * A strategy switched on and off by its owner. A new one is on.
     */
    public static class ControllableRefreshStrategy extends RefreshStrategy {
        /**
         * volatile because setEnabled runs on the caller's thread while ConfigStore reads the flag
         * on its background check loop.
         */
        private volatile boolean enabled = true;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }
    }
}
