/*
 * Uploads each batch straight away on the executor and reports the outcome to the caller; on
 * failure or error the batch goes to the normal sender, so it is stored rather than dropped.
 */
package app.tracker.sender;

import java.util.concurrent.ScheduledExecutorService;

import app.tracker.event.Priority;
import app.tracker.event.TrackEvent;
import p.a.b0.upload.UploadCallback;

/**
 * Uploads events at once; events it could not upload go to the normal sender, which stores them.
 */
public class RealtimeSender extends EventSender {

    /**
     * Receives the batches whose upload failed.
     */
    private final EventSender normal;

    public RealtimeSender(EventSender normal, ScheduledExecutorService executor) {
        super(executor);
        this.normal = normal;
    }

    @Override
    public void send(final TrackEvent[] events, final Priority priority, final UploadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadEvents(events, priority, new UploadCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        // The null callback keeps the caller from also hearing the normal sender's
                        // storing success. The handoff only queues a task, so the events may not
                        // be stored yet when onFailure reaches the caller.
                        normal.send(events, priority, null);
                        if (callback != null) {
                            callback.onFailure(msg);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // Same handoff as in onFailure, so an error also leaves the events stored
                        // for a later flush.
                        normal.send(events, priority, null);
                        if (callback != null) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }
}
