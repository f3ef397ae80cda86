package com.google.firebase.s;

public final class f_2 {
    // Returns null when the referenced class is not on the classpath.
    public static String a() {
        // Callers must handle a null result.
        try {
            return k.f_2.o.toString();
        } catch (NoClassDefFoundError unused) {
            return null;
        }
    }
}
