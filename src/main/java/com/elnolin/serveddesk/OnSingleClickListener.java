/*
 * Debounces view clicks: each instance remembers its last accepted click and passes only clicks at
 * least one second later on to onSingleClick.
 */
package com.elnolin.serveddesk;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a click coming within MIN_CLICK_INTERVAL ms of the previous one.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // lastClickTime 0 marks that no click has been accepted yet, and a dropped click leaves it
        // unchanged. With a click accepted at 5000 ms, a click at 5600 is dropped, and one at 6000
        // passes because 6000 - 5000 is not below 1000.
        if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
