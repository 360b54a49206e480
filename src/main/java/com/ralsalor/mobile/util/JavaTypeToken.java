/*
 * Captures a type through subclassing. The constructor reads the generic superclass of its own
 * subclass, whose type argument Java keeps at runtime, and stores it for getType.
 */
package com.ralsalor.mobile.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for JsonMapper. Use it as an anonymous subclass, e.g.
 * {@code new JavaTypeToken<List<String>>() {}.getType()}.
 */
public abstract class JavaTypeToken<T> {
    private final Type type;

    protected JavaTypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        // A raw subclass such as new JavaTypeToken() {} has a plain Class as its superclass and
        // fails here.
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("JavaTypeToken needs a type argument");
        }
        type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
