/*
 * Orders the three storage priorities from Core to Normal. values() returns them in this order, so
 * a flush handles Core first.
 */
package app.tracker.event;

/**
 * Each priority has its own storage (tracker_data_core, _important, _normal); the value travels
 * as the md_priority query parameter of the upload.
 */
public enum Priority {
    Core("core"),
    Important("important"),
    Normal("normal");

    private final String value;

    Priority(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
