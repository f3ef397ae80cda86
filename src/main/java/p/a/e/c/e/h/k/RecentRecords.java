/*
 * Narrows RecordTracker to Long ids and adds latest, which is empty when nothing is held.
 */
package p.a.e.c.e.h.k;

import java.util.Optional;

public interface RecentRecords extends RecordTracker<Long> {

    Optional<Long> latest();

}
