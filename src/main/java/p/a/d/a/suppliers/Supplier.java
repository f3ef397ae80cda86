/*
 * Minimal no-argument value source that the memoizing and synchronized wrappers decorate.
 */
package p.a.d.a.suppliers;

public interface Supplier<T> {

    T get();
}
