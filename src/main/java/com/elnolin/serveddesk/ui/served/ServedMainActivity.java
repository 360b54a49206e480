/*
 * Main screen of the served system: it hosts three fragments and keeps the served list fresh.
 * refreshServedList fetches the list and re-arms a single two-minute timer. Fetches happen on
 * resume, on each timer tick and on every NotifyGetServedListEvent. A successful result is posted
 * to EventBus, and a failure raises an alert box that stays until a later fetch succeeds. Back and
 * the logout button both open a confirmation box whose confirm clears the login and returns to
 * LauncherActivity.
 */
package com.elnolin.serveddesk.ui.served;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tencent.bugly.crashreport.CrashReport;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.event.NotifyGetServedListEvent;
import com.elnolin.serveddesk.event.ReConnectMqttEvent;
import com.elnolin.serveddesk.event.RefreshServedStatusEvent;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.RequestService;
import com.elnolin.serveddesk.ui.LauncherActivity;
import com.elnolin.serveddesk.ui.served.fragment.ComingFragment;
import com.elnolin.serveddesk.ui.served.fragment.ServedBannerFragment;
import com.elnolin.serveddesk.ui.served.fragment.ServedFragment;
import com.elnolin.serveddesk.widget.AlertBox;
import com.elnolin.serveddesk.widget.MessageBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 服务员呼叫系统主页面
 */
public class ServedMainActivity extends Activity {

    private static final String TAG = "ServedMainActivity";

    /**
     * 120000 ms, the two minutes between timed refreshes.
     */
    private static final long DELAY_MILLIS = 2 * 60 * 1000;
    private Handler mHandler;

    private FrameLayout mMainFragLayout;
    private MessageBox mMessageBox;
    private AlertBox mAlertBox;
    private Button mLogoutBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mHandler = new Handler();
        initMainView();
        setListener();
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new ReConnectMqttEvent());
        // Crash reports are tagged with the stored entity id.
        CrashReport.setUserId(ShareHelper.getEntityId(ServedApplication.getInstance().getPlatform().getSp()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume fetches at once and restarts the two-minute timer.
        refreshServedList();
    }

    private void initMainView() {
        mMainFragLayout = (FrameLayout) findViewById(R.id.frag_main);
        mLogoutBtn = (Button) findViewById(R.id.btn_logout);
        // Confirm logs out and hides the box; logout also finishes this activity.
        mMessageBox = new MessageBox(LayoutInflater.from(this), mMainFragLayout, ServedApplication.getInstance())
                .init(getString(R.string.alert), getString(R.string.logout_tip))
                .setConfirmButtonEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                        mMessageBox.hide();
                    }
                });
        mAlertBox = new AlertBox(this, LayoutInflater.from(this), mMainFragLayout);
        // Shown when a list fetch fails and hidden by the next success.
        mAlertBox.init(getString(R.string.alert), getString(R.string.toast_get_servedlist_fail));
        // 加载Fragment
        Fragment comingFragment = ComingFragment.getInstance();
        Fragment servedFragment = ServedFragment.getInstance();
        Fragment bannerFragment = ServedBannerFragment.getInstance();
        // All three fragments go into their own containers in one transaction.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.coming_fragment_container, comingFragment, comingFragment.getTag());
        ft.add(R.id.served_fragment_container, servedFragment, servedFragment.getTag());
        ft.add(R.id.banner_fragment_container, bannerFragment, bannerFragment.getTag());
        ft.commit();
    }

    private void setListener() {
        mLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }

    /**
     * Calls refreshServedList, which posts this task again, so the timer repeats. Example: a
     * resume at 0 s fetches at once, then the task fetches at 120 s, 240 s and so on.
     */
    private Runnable mGetServedListTask = new Runnable() {
        @Override
        public void run() {
            refreshServedList();
        }
    };

    private void refreshServedList() {
        getServedList(false);
        // 只保留一个定时刷新任务
        mHandler.removeCallbacks(mGetServedListTask);
        mHandler.postDelayed(mGetServedListTask, DELAY_MILLIS);
    }

    private void getServedList(boolean isNotify) {
        // isNotify is true only for fetches started by NotifyGetServedListEvent; timed and resume
        // fetches pass false.
        RequestService.getServedList(this, isNotify, new RequestCallback<RefreshServedStatusEvent>() {
            @Override
            public void onResponse(RefreshServedStatusEvent event) {
                // A null result is not posted but still counts as success and hides the alert.
                if (event != null) {
                    EventBus.getDefault().post(event);
                }
                dismissAlertDialog();
                Log.i(TAG, "getServedList success -----");
            }

            @Override
            public void onFailure(String errMsg) {
                Log.i(TAG, "getServedList fail -----" + errMsg);
                showAlertDialog();
            }
        });
    }

    private void showAlertDialog() {
        // The isShow checks keep show and hide from being called twice in a row.
        if (mAlertBox != null && !mAlertBox.isShow()) {
            mAlertBox.show();
        }
    }

    private void dismissAlertDialog() {
        if (mAlertBox != null && mAlertBox.isShow()) {
            mAlertBox.hide();
        }
    }

    private void showLogoutDialog() {
        if (mMessageBox != null && !mMessageBox.isShow()) {
            mMessageBox.show();
        }
    }

    /**
     * The launcher started here repeats its update check before showing the selector.
     */
    private void logout() {
        ShareHelper.logout(ShareHelper.getSp(this));
        Intent intent = new Intent(this, LauncherActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 收到通知后刷新服务列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetServedListEvent(NotifyGetServedListEvent getServedListEvent) {
        Log.d(TAG, "onGetServedListEvent" + ShareHelper.getEntityId(ShareHelper.getSp(this)));
        // Fetches at once without touching the timer, so the next timed refresh keeps its
        // schedule.
        getServedList(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With no message box, false is returned and the superclass is not called.
                if (mMessageBox == null) {
                    result = false;
                    break;
                }
                // Back never leaves the screen directly. A first press with the box hidden opens
                // the logout confirmation. Another press while it is open, or a repeat from
                // holding the key, hides it. The key is consumed in both cases.
                if (event.getRepeatCount() == 0 && !mMessageBox.isShow()) {
                    showLogoutDialog();
                } else {
                    mMessageBox.hide();
                }
                result = true;
                break;

            default:
                result = super.onKeyDown(keyCode, event);

                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removing the task breaks the timer chain, so no timed fetch runs after destruction.
        mHandler.removeCallbacks(mGetServedListTask);
    }
}
