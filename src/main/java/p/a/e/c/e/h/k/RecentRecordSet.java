/*
 * Holds Long ids for a fixed time: record adds an id and schedules its removal on the executor
 * after ttl. latest reports the largest id still held, not the last one recorded. Every method
 * locks the instance.
 */
package p.a.e.c.e.h.k;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import java.util.Optional;

public class RecentRecordSet implements RecentRecords {
    /**
     * Descending order makes first() the maximum; with 5, 9 and 7 held, latest returns 9.
     */
    private final SortedSet<Long> records = new TreeSet<>(Collections.reverseOrder());
    private final long ttl;
    private final TimeUnit unit;
    private final ScheduledExecutorService scheduler;

    public RecentRecordSet(long ttl, TimeUnit unit, ScheduledExecutorService scheduler) {
        this.ttl = ttl;
        this.unit = unit;
        this.scheduler = scheduler;
    }

    private synchronized void expire(Long ack) {
        records.remove(ack);
    }

    @Override
    synchronized public void record(Long ack) {
        records.add(ack);
        // The removal task goes through expire, which takes the same lock as the readers.
        scheduler.schedule(() -> {
            expire(ack);
        }, ttl, unit);
    }

    @Override
    synchronized public Optional<Long> latest() {
        if (records.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(records.first());
        }
    }

    @Override
    synchronized public boolean contains(Long ack) {
        return records.contains(ack);
    }
}
