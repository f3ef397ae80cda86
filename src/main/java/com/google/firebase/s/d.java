/*
 * Builds a space-separated string of "name/version" pairs. The pairs from the g_2 set are joined
 * once, in the constructor. The e_2 set is read and joined again on every a() call, so entries
 * added to it later still appear.
 */
package com.google.firebase.s;

import com.google.firebase.components.o_2;
import com.google.firebase.components.v;

import java.util.Iterator;
import java.util.Set;

public class d implements i_2 {
    private final e_2 b;
    private final String a;

    d(Set<g_2> set, e_2 versionRegistrar) {
        this.a = a(set);
        this.b = versionRegistrar;
    }

    public static o_2<i_2> b() {
        o_2.b builder = o_2.a(i_2.class);
        builder.a(v.f(g_2.class));
        // The factory takes every g_2 in the container through the set dependency.
        builder.a(container -> new d(container.c(g_2.class), e_2.b()));
        return builder.b();
    }

    @Override // com.google.firebase.s.i_2
    public String a() {
        // For example, a cached "x/1" and an e_2 set holding y/2 give "x/1 y/2".
        if (this.b.a().isEmpty()) {
            return this.a;
        }
        String str = this.a;
        StringBuilder sb = new StringBuilder(str.length() + 1);
        sb.append(str);
        sb.append(' ');
        sb.append(a(this.b.a()));
        return sb.toString();
    }

    // Joins entries as "name/version" separated by spaces.
    private static String a(Set<g_2> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<g_2> it = set.iterator();
        while (it.hasNext()) {
            g_2 next = it.next();
            sb.append(next.a());
            sb.append('/');
            sb.append(next.b());
            // No trailing space, and an empty set gives "".
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
