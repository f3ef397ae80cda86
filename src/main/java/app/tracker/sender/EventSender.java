/*
 * Base for senders that upload stored event chunks through the inherited Uploader; a sender is
 * usable whenever the Uploader reports itself enabled. flush walks the chunks the storage gives
 * for one priority and sends each non-empty one. The callback decides each chunk's fate when its
 * upload ends: it clears the chunk or merges it into that priority's accumulation storage.
 */
package app.tracker.sender;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import app.tracker.IkTracker;
import app.tracker.event.Priority;
import app.tracker.sender.base.Sender;
import p.a.b0.storage.StorageManager2;
import p.a.b0.storage.chunk.Chunk;
import p.a.b0.upload.UploadCallback;
import p.a.b0.upload.Uploader;
import app.util.TrackerLog;

/**
 * A sender over the Uploader; its switch is the Uploader's. Work runs on the tracker's executor.
 */
public abstract class EventSender extends Uploader implements Sender {

    protected final ScheduledExecutorService executor;

    protected EventSender(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Nothing to prepare; subclasses may override this.
     */
    @Override
    public void start() {
    }

    @Override
    public boolean isAvailable() {
        return isEnabled();
    }

    /**
     * Uploads what the storage holds for the priority: the whole normal chunk and at most the
     * last 200 accumulated events, each as its own request. An uploaded chunk is cleared; a
     * failed one goes to the accumulation chunk.
     */
    public void flush(final Priority priority) {
        StorageManager2 storage = IkTracker.getInstance().getStorage();
        // Until the tracker has storage there is nothing to send.
        if (storage == null) {
            return;
        }
        for (final Chunk chunk : storage.getUploadChunks(priority)) {
            if (chunk == null) {
                continue;
            }
            List<String> lines = chunk.values();
            if (lines.isEmpty()) {
                chunk.clear();
                continue;
            }
            // The callback captures the chunk and the priority, so both stay valid whenever the
            // upload finishes.
            uploadLines(lines, priority, new UploadCallback() {
                @Override
                public void onSuccess() {
                    chunk.clear();
                }

                @Override
                public void onFailure(String msg) {
                    keep(msg);
                }

                @Override
                public void onError(String msg) {
                    keep(msg);
                }

                private void keep(String msg) {
                    TrackerLog.logWarn(String.format("EventSender: priority=%s 上传失败, 移入堆积区, msg=%s",
                            priority.getValue(), msg));
                    // Failed lines are kept rather than lost, so a later flush of this priority
                    // can offer them again.
                    storage.getStorage(priority).getAccumulationStorage().mergeFrom(chunk);
                }
            });
        }
    }
}
