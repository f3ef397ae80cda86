/*
 * Creates components that each give one g_2 entry, either from a fixed name and version or from a
 * version worked out from the Context by an extractor.
 */
package com.google.firebase.s;

import android.content.Context;

import com.google.firebase.components.o_2;
import com.google.firebase.components.v;

public class h_2 {

    public interface a<T> {
        String a(T t);
    }

    public static o_2<?> a(String name, String version) {
        return o_2.a(g_2.a(name, version), g_2.class);
    }

    public static o_2<?> a(String name, a<Context> extractor) {
        o_2.b builder = o_2.b(g_2.class);
        builder.a(v.d(Context.class));
        // The extractor runs when the container builds the component, not when it is registered.
        builder.a(container -> g_2.a(name, extractor.a(container.get(Context.class))));
        return builder.b();
    }
}
