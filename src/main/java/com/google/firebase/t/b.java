/*
 * Goes through a registrar's components and returns them in a new list in the same order. Each
 * component with a non-null name is replaced by a copy whose factory runs between c.a(name) and
 * c.a(); components without a name are passed through as they are.
 */
package com.google.firebase.t;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.o_2;
import com.google.firebase.components.s_2;

import java.util.ArrayList;
import java.util.List;

public class b implements s_2 {
    @Override // com.google.firebase.components.s_2
    public List<o_2<?>> a(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        for (o_2<?> component : componentRegistrar.getComponents()) {
            String componentName = component.c();
            if (componentName != null) {
                // Wraps the factory so that creation runs inside a named trace section.
                final o_2<?> original = component;
                component = component.a(container -> {
                    try {
                        c.a(componentName);
                        // Calls the factory of the unwrapped component, held in original, so the
                        // wrapper does not call itself.
                        return original.b().a(container);
                    } finally {
                        // Sits in finally, so c.a() still follows c.a(name) when the factory
                        // throws.
                        c.a();
                    }
                });
            }
            arrayList.add(component);
        }
        return arrayList;
    }
}
