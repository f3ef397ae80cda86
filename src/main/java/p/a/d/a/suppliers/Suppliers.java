package p.a.d.a.suppliers;

import java.io.Serializable;

public final class Suppliers {

    /**
     * Suppliers that already memoize are returned as they are, so wrapping twice never stacks two
     * caches. A null delegate is not Serializable, so it reaches the non-serializable constructor
     * and fails there with NullPointerException.
     */
    public static <T> Supplier<T> memoize(Supplier<T> delegate) {
        return (delegate instanceof NonSerializableMemoizingSupplier || delegate instanceof MemoizingSupplier)
                ? delegate
                : (delegate instanceof Serializable)
                ? (new MemoizingSupplier<>(delegate))
                : new NonSerializableMemoizingSupplier<>(delegate);
    }

    public static <T> Supplier<T> synchronizedSupplier(Supplier<T> delegate) {
        return new SynchronizedSupplier<>(NullChecks.requireNonNull(delegate));
    }

    /**
     * Calls the delegate while holding the delegate's own lock.
     */
    private static class SynchronizedSupplier<T> implements Supplier<T>, Serializable {
        final Supplier<T> delegate;

        SynchronizedSupplier(Supplier<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public T get() {
            // Two wrappers around the same delegate share this lock and block each other.
            synchronized (delegate) {
                return delegate.get();
            }
        }

        @Override
        public String toString() {
            return "Suppliers.synchronizedSupplier(" + delegate + ")";
        }
    }

    static class NonSerializableMemoizingSupplier<T> implements Supplier<T> {
        volatile Supplier<T> delegate;
        volatile boolean initialized;
        // "value" does not need to be volatile; visibility piggy-backs
        // on volatile read of "initialized".
        T value;

        NonSerializableMemoizingSupplier(Supplier<T> delegate) {
            this.delegate = NullChecks.requireNonNull(delegate);
        }

        @Override
        public T get() {
            // A 2-field variant of Double Checked Locking.
            if (!initialized) {
                synchronized (this) {
                    if (!initialized) {
                        // If the delegate throws, initialized stays false and the next call
                        // retries. A null result is cached like any other value.
                        T t = delegate.get();
                        value = t;
                        // This must come after the write to value. Otherwise a thread could see
                        // initialized as true before value is set.
                        initialized = true;
                        // Release the delegate to GC.
                        delegate = null;
                        return t;
                    }
                }
            }
            return value;
        }

        @Override
        public String toString() {
            // After the first get the delegate is cleared, so this prints null.
            return "Suppliers.memoize(" + delegate + ")";
        }
    }

    /**
     * Direct delegate portion of {@link #memoize}. Make it serializable.
     */
    static class MemoizingSupplier<T> implements Supplier<T>, Serializable {

        final Supplier<T> delegate;
        /**
         * Transient fields reset on deserialization. The first get on a copy therefore calls the
         * delegate again, which is why the delegate is kept.
         */
        transient volatile boolean initialized;
        // "value" does not need to be volatile; visibility piggy-backs
        // on volatile read of "initialized".
        transient T value;

        MemoizingSupplier(Supplier<T> delegate) {
            this.delegate = NullChecks.requireNonNull(delegate);
        }

        @Override
        public T get() {
            // A 2-field variant of Double Checked Locking.
            if (!initialized) {
                synchronized (this) {
                    if (!initialized) {
                        T t = delegate.get();
                        value = t;
                        initialized = true;
                        // 必须保存原始引用
                        return t;
                    }
                }
            }
            return value;
        }

        @Override
        public String toString() {
            return "Suppliers.memoize(" + delegate + ")";
        }

    }
}
