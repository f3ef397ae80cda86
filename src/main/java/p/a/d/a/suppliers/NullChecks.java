/*
 * Null guard that throws a bare NullPointerException or returns its argument unchanged.
 */
package p.a.d.a.suppliers;

public final class NullChecks {

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
