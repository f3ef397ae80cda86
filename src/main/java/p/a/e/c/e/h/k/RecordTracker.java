/*
 * Generic contract for recording ids and asking whether an id is currently held.
 */
package p.a.e.c.e.h.k;

public interface RecordTracker<T> {

    public boolean contains(T id);

    public void record(T id);
}
