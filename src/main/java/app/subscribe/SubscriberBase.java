/*
 * Holds the subscribe id that subclasses share, fixed when constructed.
 */
package app.subscribe;

public abstract class SubscriberBase {

    protected final String subscribeId;

    public SubscriberBase(String subscribeId) {
        this.subscribeId = subscribeId;
    }

}
