/*
 * The calls a sender offers: start it, check whether sending is on, and send a batch of one
 * priority with a callback for the result.
 */
package app.tracker.sender.base;

import app.tracker.event.Priority;
import app.tracker.event.TrackEvent;
import p.a.b0.upload.UploadCallback;

/**
 * One way of sending events, joined with the others in a SenderChain.
 */
public interface Sender {

    void start();

    /**
     * False while sending is switched off.
     */
    boolean isAvailable();

    void send(TrackEvent[] events, Priority priority, UploadCallback callback);
}
