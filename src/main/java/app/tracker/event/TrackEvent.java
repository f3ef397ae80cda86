/*
 * Holds the finished JSON unchanged. toJson and toString return the same string, so logging an
 * event shows its stored line.
 */
package app.tracker.event;

/**
 * One built event: a JSON object, stored and uploaded as one line.
 */
public class TrackEvent {
    private final String json;

    public TrackEvent(String json) {
        this.json = json;
    }

    public String toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json;
    }
}
