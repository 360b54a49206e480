/*
 * Process-wide singleton that holds at most one object: putExtra overwrites the slot, and getExtra
 * returns it and clears it, so a second read returns null.
 */
package com.elnolin.serveddesk.utils;

/**
 * Flash模式的类，只能保存一个类对象，取出后即被清除
 *
 */
public class FlashIntentUtils {
    private Object  object;
    private static volatile  FlashIntentUtils instance;
    private FlashIntentUtils(){

    }
    /**
     * The instance is created lazily with double-checked locking; the volatile field makes the
     * constructed object visible to other threads that skip the lock.
     */
    public static FlashIntentUtils getInstance(){
       if (null==instance){
           synchronized (FlashIntentUtils.class){
               if (null==instance){
                   instance=new FlashIntentUtils();
               }
           }
       }
       return instance;
    }
    public void putExtra(Object obj){
            object=obj;
    }
    public Object getExtra(){
        // The value is read before the slot is cleared, so the caller gets the object that was
        // stored.
        Object obj= object;
        object=null;
        return obj;
    }
}
