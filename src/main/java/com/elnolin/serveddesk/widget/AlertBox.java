/*
 * Inflates an alert layout into the given container once and keeps its title and message text
 * views. init, show and hide post their work through the activity's runOnUiThread, so they may be
 * called from a background thread. init only fills the texts, the two-argument show fills them and
 * makes the view visible in one posted step, and hide makes it INVISIBLE while leaving it
 * attached. isShow reads visibility directly on the caller's thread.
 */
package com.elnolin.serveddesk.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnolin.serveddesk.R;

/**
 * 自定义弹出框
 */
public class AlertBox {

    private Activity context;

    private LayoutInflater inflater;

    private TextView titleTxt;

    private TextView msgTxt;

    private ViewGroup container;

    private View alertView;

    public AlertBox(Activity context, LayoutInflater inflater, ViewGroup container) {
        this.container = container;
        this.inflater = inflater;
        this.context = context;
        // Inflating with a null root means the layout root's layout_ attributes are not applied
        // when it is added to the container.
        alertView = inflater.inflate(R.layout.alert_view, null);
        container.addView(alertView);
        titleTxt = (TextView) alertView.findViewById(R.id.title_txt);
        msgTxt = (TextView) alertView.findViewById(R.id.msg_txt);
    }

    /**
     * 初始化提示信息
     *
     * @param msg
     */
    public void init(final String title, final String msg) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleTxt.setText(title);
                msgTxt.setText(msg);
            }
        });
    }

    /**
     * 显示提示信息
     */
    public void show() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // bringToFront moves the view to the end of its parent's child order so it draws
                // over its siblings.
                alertView.bringToFront();
                alertView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void show(final String title, final String message) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleTxt.setText(title);
                msgTxt.setText(message);
                alertView.bringToFront();
                alertView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hide() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public Activity getContext() {
        return context;
    }

    public boolean isShow() {
        // This read is not posted, so a show or hide just queued from another thread may not be
        // reflected yet.
        return alertView.getVisibility() == View.VISIBLE;
    }
}
