/*
 * Shows the queue settings menu, whose rows lead back, to UI settings, to IP input, or to a logout
 * confirmation. The activity registers itself with the application under TAG when created and
 * removes itself when destroyed. Each resume refreshes a warning icon from the socket connection
 * state. Logout runs only from the confirm button of a MessageBox that initView builds once.
 */
package com.elnolin.serveddesk.ui.queue;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.ui.LauncherActivity;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.ui.BaseActivity;
import com.elnolin.serveddesk.widget.MessageBox;

public class QueueSettingActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "QueueSettingActivity";
    private LinearLayout setBack;
    private RelativeLayout setSettings;
    private RelativeLayout setWifi;
    private RelativeLayout setExit;
    private ImageView setTagWarn;
    private Platform mPlatform;
    private FrameLayout mFlQueueSet;
    private MessageBox mLogoutBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_setting);

        mPlatform = ServedApplication.getInstance().getPlatform();

        initView();
        onButtonEvent();
        ServedApplication.getInstance().addActivity(this, TAG);
    }

    @Override
    protected void onResume() {
        // Checking on every resume, not just in onCreate, means returning from IpInputActivity
        // shows the current connection state.
        super.onResume();
        checkSocketConnectStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServedApplication.getInstance().removeActivity(TAG);
    }

    private void initView() {
        setBack = (LinearLayout) findViewById(R.id.setting_back);
        setSettings = (RelativeLayout) findViewById(R.id.setting_settings);
        setWifi = (RelativeLayout) findViewById(R.id.setting_wifi);
        setExit = (RelativeLayout) findViewById(R.id.setting_exit);
        mFlQueueSet = (FrameLayout) findViewById(R.id.queue_setting);
        TextView tvExit = (TextView) findViewById(R.id.tv_setting_exit);
        TextView tvSet = (TextView) findViewById(R.id.tv_setting_setting);
        TextView tvWifi = (TextView) findViewById(R.id.tv_setting_wifi);
        // For any language other than "zh", the three row labels are set to size 26.
        if (!ServedApplication.getInstance().getLanguage().equals("zh")) {
            tvExit.setTextSize(26);
            tvSet.setTextSize(26);
            tvWifi.setTextSize(26);
        }
        setTagWarn = (ImageView) findViewById(R.id.setting_tag_warn);
        TextView tvVersionName = (TextView) findViewById(R.id.tv_version_name);
        tvVersionName.setText(String.format(getString(R.string.version_format), ServedApplication.getInstance().getVersionName()));
        // Built once and reused; confirming runs logout before hiding the box.
        mLogoutBox = new MessageBox(LayoutInflater.from(this), mFlQueueSet, ServedApplication.getInstance())
                .init(getString(R.string.alert),
                        getString(R.string.logout_tip),
                        getString(R.string.cancel),
                        getString(R.string.clear_accout))
                .setConfirmButtonEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                        mLogoutBox.hide();
                    }
                });
    }

    private void onButtonEvent() {
        setBack.setOnClickListener(this);
        setSettings.setOnClickListener(this);
        setWifi.setOnClickListener(this);
        setExit.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_back:
                finish();
                break;

            case R.id.setting_exit:
                showLogoutDialog();
                break;

            case R.id.setting_settings:
                startActivity(new Intent(this, UISettingsActivity.class));
                break;

            case R.id.setting_wifi:
                startActivity(new Intent(this, IpInputActivity.class));
                break;
            default:
                break;
        }
    }

    private void showLogoutDialog() {
        // Shows the box only when it is not already visible, so repeated taps do not show it
        // twice.
        if (mLogoutBox != null && !messageBoxShowing()) {
            mLogoutBox.show();
        }
    }

    private boolean messageBoxShowing() {
        return mLogoutBox != null && mLogoutBox.isShow();
    }

    /**
     * Clears saved login data, resets the stored version code to 0, and finishes every registered
     * activity. It then starts LauncherActivity and finishes this screen.
     */
    public void logout() {
        // 清除缓存
        ShareHelper.logout(ShareHelper.getSp(this));
        mPlatform.setFireQueueVersionCode(0); // 清除已经保存的版本号
        ServedApplication.getInstance().finishAllActivity();
        Intent intent = new Intent();
        intent.setClass(this, LauncherActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The icon is INVISIBLE while the socket is connected, keeping its layout space, and VISIBLE
     * otherwise.
     */
    private void checkSocketConnectStatus() {
        boolean isConnected = ServedApplication.getInstance().isSocketConnect();
        if (isConnected) {
            setTagWarn.setVisibility(View.INVISIBLE);
        } else {
            setTagWarn.setVisibility(View.VISIBLE);
        }
    }
}
