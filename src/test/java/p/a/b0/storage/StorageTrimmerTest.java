/*
 * Fills a TrackerDataStorage past 4 MiB with 5000 accumulation events and 10 normal ones, then
 * runs StorageTrimmer once. It checks that the trim removed about half the accumulation events,
 * kept every normal event, and left the size under 4 MiB. The DiskSpace shadow is installed
 * through @Config, so every disk-space query the storage makes sees the same free space.
 */
package p.a.b0.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.tracker.event.TrackEvent;
import app.util.MMKVInitializer;
import p.a.b0.storage.chunk.TrackerDataStorage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageTrimmerTest.DiskSpace.class)
public class StorageTrimmerTest {

    /** Robolectric's StorageManager cannot map a path to a volume; here every path has 1 GiB free. */
    @Implements(StorageManager.class)
    public static class DiskSpace {
        @Implementation
        protected UUID getUuidForPath(File path) {
            return StorageManager.UUID_DEFAULT;
        }

        @Implementation
        protected long getAllocatableBytes(UUID storageUuid) {
            return 1L << 30;
        }
    }

    private static TrackEvent[] events(int count) {
        char[] filler = new char[1000];
        Arrays.fill(filler, 'x');
        TrackEvent[] events = new TrackEvent[count];
        // Every slot holds the same TrackEvent. Its JSON is 8 + 1000 + 2 = 1010 characters, so
        // 5000 of them already come to about 5 050 000.
        Arrays.fill(events, new TrackEvent("{\"pad\":\"" + new String(filler) + "\"}"));
        return events;
    }

    @Test
    public void overTheLimitHalfTheAccumulationGoesBeforeAnyNormalEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVInitializer.init(app);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        TrackerDataStorage storage = TrackerDataStorage.create("tracker_data_trim", app, executor);
        // An empty task on the single-thread executor completes only after any task create queued
        // before it, so the store has loaded before the check below.
        executor.submit(() -> { }).get();
        assertFalse("file store not loaded", storage.getMmapId().isEmpty());

        storage.getAccumulationStorage().appendEvents(events(5000));
        storage.getNormalStorage().appendEvents(events(10));
        // This is the precondition: the store must be over 4 × 1024 × 1024 = 4 194 304 bytes
        // before trimming, or the trim would have nothing to do.
        assertTrue(storage.getActualSize() > 4 * 1024 * 1024);

        assertTrue(new StorageTrimmer().trimIfNeeded(storage));
        assertEquals(10, storage.getNormalStorage().size());
        // 2499 rather than 2500: the trim removed 2501 of the 5000 accumulation events and none of
        // the normal ones.
        assertEquals(2499, storage.getAccumulationStorage().size());
        assertTrue(storage.getActualSize() < 4 * 1024 * 1024);
        executor.shutdown();
    }
}
