/*
 * Static flag that lockMqttOrJPushGetMsg raises for about INTERVEL milliseconds (1000) while
 * blocking the calling thread. Other threads read it through isMqttOrJPushLock.
 */
package com.elnolin.serveddesk.utils;

public class MsgLockUtils {
    /**
     * volatile so that a change made by the sleeping thread is seen by readers on other threads.
     */
    private static volatile boolean isMqttOrJPushLock;
    private static int INTERVEL = 1000;

    public static boolean isMqttOrJPushLock(){
        return isMqttOrJPushLock;
    }
    public static void lockMqttOrJPushGetMsg() {
        isMqttOrJPushLock = true;
        try {
            // If the thread is interrupted, the sleep ends early and the flag is cleared sooner.
            Thread.sleep(INTERVEL);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        isMqttOrJPushLock = false;
    }

}
