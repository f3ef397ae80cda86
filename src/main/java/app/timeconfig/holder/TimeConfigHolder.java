/*
 * Holds one TimeConfig in a volatile field, so readers on other threads see the latest set value.
 */
package app.timeconfig.holder;

import app.timeconfig.model.TimeConfig;

public class TimeConfigHolder {

    private volatile TimeConfig config;

    public TimeConfig getTimeConfig() {
        return this.config;
    }

    public void setTimeConfig(TimeConfig config) {
        this.config = config;
    }
}
