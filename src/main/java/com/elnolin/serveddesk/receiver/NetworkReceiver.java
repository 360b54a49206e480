/*
 * Reports each connectivity broadcast on EventBus as a NetWorkChangeEvent: true when
 * NetWorkUtils.isNetworkActive holds at that moment, false otherwise.
 */
package com.elnolin.serveddesk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elnolin.serveddesk.event.NetWorkChangeEvent;
import com.elnolin.serveddesk.utils.NetWorkUtils;

import org.greenrobot.eventbus.EventBus;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // The state is read fresh on each broadcast rather than taken from the intent's extras.
        if (NetWorkUtils.isNetworkActive(context)) {
            Log.d("NetworkReceiver", "Network onConnected");
            EventBus.getDefault().post(new NetWorkChangeEvent(true));

        } else {
            Log.d("NetworkReceiver", "Network onDisConnected");
            EventBus.getDefault().post(new NetWorkChangeEvent(false));

        }

    }
}
