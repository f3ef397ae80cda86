/*
 * Mutable holder for a list of failure records grouped together.
 */
package app.connect.event;

import java.util.List;

public class EventBatch {
    public List<ConnectFail> events;
}
