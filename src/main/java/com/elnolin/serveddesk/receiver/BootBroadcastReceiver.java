/*
 * Waits for an active network, then starts this app's own launch activity. While the network is
 * down, it sleeps 5 s and recurses, at most three times. It then waits 2 s and launches whether or
 * not the network came up, so the worst case is 3 × 5 s + 2 s = 17 s.
 */
package com.elnolin.serveddesk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnolin.serveddesk.utils.NetWorkUtils;

public class BootBroadcastReceiver extends BroadcastReceiver {

    /**
     * Retries made by this receiver instance; reaching 3 ends the recursion.
     */
    private int time;

    @Override
    public void onReceive(Context context, Intent intent) {

        checkNetworkAndBootApp(context);
    }

    private void checkNetworkAndBootApp(Context context) {
        try {
            if (!NetWorkUtils.isNetworkActive(context) && time < 3) {
                time++;
                Thread.sleep(5 * 1000);// 线程暂停5秒，单位毫秒
                checkNetworkAndBootApp(context);
            } else {
                Thread.sleep(2 * 1000);
                context
                        .startActivity(context.getPackageManager()
                                .getLaunchIntentForPackage(
                                        context.getPackageName()));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
