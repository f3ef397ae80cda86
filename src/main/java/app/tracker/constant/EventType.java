/*
 * Lists the three event kinds, each mapped to the lowercase string that getValue hands to the
 * event.
 */
package app.tracker.constant;

/**
 * The etype of an event, sent as md_etype.
 */
public enum EventType {
    Basic("basic"),
    Quality("quality"),
    Action("action");

    private final String value;

    EventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
