/*
 * Stores a batch of events for its priority on the executor, trims that priority's storage, tells
 * the caller the events are stored, then flushes the priority once its normal storage has grown to
 * the configured limit.
 */
package app.tracker.sender;

import java.util.concurrent.ScheduledExecutorService;

import app.tracker.AppInfo;
import app.tracker.IkTracker;
import app.tracker.event.Priority;
import app.tracker.event.TrackEvent;
import p.a.b0.storage.StorageManager2;
import p.a.b0.storage.StorageTrimmer;
import p.a.b0.storage.chunk.Chunk;
import p.a.b0.upload.UploadCallback;

/**
 * Stores events first; the stored events of a priority are uploaded once getMaxEventCount() of
 * them have gathered (and by the PeriodicFlusher). The callback hears of the storing.
 */
public class NormalSender extends EventSender {

    public NormalSender(ScheduledExecutorService executor) {
        super(executor);
    }

    @Override
    public void send(final TrackEvent[] events, final Priority priority, final UploadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                IkTracker tracker = IkTracker.getInstance();
                StorageManager2 storage = tracker.getStorage();
                StorageTrimmer trimmer = tracker.getPathHelper();
                // Appending comes before trimming, and trimming before the size check below, so
                // the check sees the storage as it stands after trimming.
                Chunk chunk = storage.pickChunk(priority);
                chunk.appendEvents(events);
                trimmer.trimIfNeeded(storage.getStorage(priority));
                // Here onSuccess means stored, not uploaded, and it is called even when sending is
                // switched off.
                if (callback != null) {
                    callback.onSuccess();
                }

                AppInfo config = tracker.getConfig();
                // Without a config the limit is 10: a normal storage of size 9 waits, and one of
                // size 10 is flushed.
                int maxCount = config != null ? config.getMaxEventCount() : 10;
                if (isAvailable() && storage.getStorage(priority).getNormalStorage().size() >= maxCount) {
                    flush(priority);
                }
            }
        });
    }
}
