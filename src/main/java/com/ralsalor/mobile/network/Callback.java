/*
 * Base class for request callbacks: subclasses fix T and implement onSuccess and onFailure, while
 * onResponse is an empty hook they may override.
 */
package com.ralsalor.mobile.network;

import java.lang.reflect.Type;

public abstract class Callback<T> {

    Type getResponseType() {
        return Utils.getResponseTypeClosely(getClass());
    }

    protected void onResponse(ResponseModel<T> response) {
    }

    protected abstract void onSuccess(T response);

    protected abstract void onFailure(Throwable t);

}
