/*
 * Callback base with empty defaults, so subclasses override only the outcomes they need.
 */
package com.elnolin.serveddesk.network;

public abstract class RequestCallback<T> {

    public void onResponse(T response){}

    public void onFailure(String errorMsg){}

    public void onDone(){

    }

}
