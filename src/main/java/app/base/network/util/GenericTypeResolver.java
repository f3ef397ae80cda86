/*
 * Reflection helpers that recover generic type arguments fixed by a subclass or anonymous class,
 * which survive erasure in class declarations. resolveTypeArguments flattens them to classes for
 * response parsing. getActualTypeArguments returns the raw Type array for a named supertype.
 */
package app.base.network.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the type arguments an (anonymous) callback class fixes, so a response can be parsed into
 * the type the caller asked for.
 */
public final class GenericTypeResolver {

    private GenericTypeResolver() {
    }

    /**
     * Takes the first parameterized type among the callback class's generic interfaces, then its
     * generic superclass, and returns its arguments: a Class as is (byte[] is one), a parameterized
     * type as its raw class, anything else (a type variable, a wildcard) as null. Empty when the
     * class names no parameterized type.
     */
    public static ArrayList<Class> resolveTypeArguments(Object callback) {
        ArrayList<Class> result = new ArrayList<>();
        if (callback == null) {
            return result;
        }
        Class<?> clazz = callback.getClass();
        // Interfaces come before the superclass, so a class that both implements a generic
        // interface and extends a generic class reports the interface's arguments. The superclass
        // is added even when it is not parameterized; the instanceof check below skips it.
        List<Type> candidates = new ArrayList<>(Arrays.asList(clazz.getGenericInterfaces()));
        candidates.add(clazz.getGenericSuperclass());
        for (Type candidate : candidates) {
            if (!(candidate instanceof ParameterizedType)) {
                continue;
            }
            for (Type argument : ((ParameterizedType) candidate).getActualTypeArguments()) {
                if (argument instanceof Class) {
                    result.add((Class) argument);
                } else if (argument instanceof ParameterizedType) {
                    result.add((Class) ((ParameterizedType) argument).getRawType());
                } else {
                    result.add(null);
                }
            }
            // Only the first parameterized candidate counts. For example, new
            // Callback<List<String>>(){} with Callback an interface yields [List.class], and
            // Callback<String, T> yields [String.class, null].
            return result;
        }
        return result;
    }

    /**
     * The type arguments that raw (a subtype of supertype, seen from context) gives supertype,
     * looked up through its interfaces and superclasses. Empty when supertype is not found as a
     * parameterized type.
     */
    public static Type[] getActualTypeArguments(Type context, Class<?> raw, Class<?> supertype) {
        // Walks raw and then each superclass. At each level, only that class's directly declared
        // interfaces and superclass are compared by raw type.
        for (Class<?> clazz = raw; clazz != null; clazz = clazz.getSuperclass()) {
            List<Type> candidates = new ArrayList<>(Arrays.asList(clazz.getGenericInterfaces()));
            candidates.add(clazz.getGenericSuperclass());
            for (Type candidate : candidates) {
                if (candidate instanceof ParameterizedType
                        && ((ParameterizedType) candidate).getRawType() == supertype) {
                    // Arguments come back as written in the matching declaration, so one may be a
                    // type variable of that class rather than a concrete type.
                    return ((ParameterizedType) candidate).getActualTypeArguments();
                }
            }
        }
        return new Type[0];
    }
}
