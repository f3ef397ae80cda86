// Stand-in for androidx.core's androidx.core.util.Consumer (androidx.core:core, served by Google's
// Maven, not Central): a callback taking one value.
package androidx.core.util;

public interface Consumer<T> {
    void accept(T t);
}
