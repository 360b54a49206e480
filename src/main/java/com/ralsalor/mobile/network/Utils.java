/*
 * Reflection helper that finds the response type a Callback subclass declares, so that a result
 * can be converted to that type.
 */
package com.ralsalor.mobile.network;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

final class Utils {

    private Utils() {
    }

    /**
     * Walks up from the given subclass to the nearest generic superclass that is {@link Callback}
     * and returns its type argument, e.g. {@code File} for a {@link FileCallback}. Returns
     * Object.class when the argument is not known at runtime.
     */
    static Type getResponseTypeClosely(Class<?> cls) {
        // Walks the superclasses until Callback shows up as the raw type; a null class, or one
        // that never reaches Callback, ends with Object.class.
        Class<?> current = cls;
        while (current != null && current != Object.class) {
            Type superType = current.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == Callback.class) {
                Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (argument instanceof Class || argument instanceof ParameterizedType) {
                    return argument;
                }
                // A type variable has no runtime value. For B<T> extends Callback<T> and C extends
                // B<String>, the walk from C reaches Callback<T> through B and gets Object.class.
                return Object.class;
            }
            current = current.getSuperclass();
        }
        return Object.class;
    }
}
