/*
 * Runs the queue-calling screen. In onCreate the call-view template setting picks a vertical or
 * horizontal layout, then one left fragment and one right queue fragment go into a SplitView whose
 * divider position is kept in shared preferences. Queue data comes over the socket monitor, or
 * over HTTP when the socket is down. EventBus events from the service layer update the numbers,
 * play call audio, switch the connection icon and restart or log out the screen. A main-thread
 * Handler reposts a 5-second local poll and a daily mac-cache upload until onDestroy clears it.
 * Template-change events only set flags, and the next onResume applies them.
 */
package com.elnolin.serveddesk.ui.queue;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsalor.mobile.util.JsonMapper;
import com.ralsalor.sdk.util.MD5Util;
import com.tencent.bugly.crashreport.CrashReport;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.ui.LauncherActivity;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.config.CommonConstants;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.event.BroadcastPlayRuleChangeEvent;
import com.elnolin.serveddesk.event.InitSoundPoolEvent;
import com.elnolin.serveddesk.event.LogoutEvent;
import com.elnolin.serveddesk.event.ModuleFlagChangeEvent;
import com.elnolin.serveddesk.event.NetWorkChangeEvent;
import com.elnolin.serveddesk.event.NotifyBroadcastEvent;
import com.elnolin.serveddesk.event.NotifyQueueCodeEvent;
import com.elnolin.serveddesk.event.ReceivedQueueSeatListEvent;
import com.elnolin.serveddesk.event.RefreshQueueCallerListEvent;
import com.elnolin.serveddesk.event.ResetMarqueeViewEvent;
import com.elnolin.serveddesk.event.SettingUpdateEvent;
import com.elnolin.serveddesk.event.TcpConnectedEvent;
import com.elnolin.serveddesk.event.TcpDisConnectedEvent;
import com.elnolin.serveddesk.event.TemplateSettingChangedEvent;
import com.elnolin.serveddesk.event.VideoPlayerDialogEvent;
import com.elnolin.serveddesk.model.QueueSeat;
import com.elnolin.serveddesk.model.QueueSettingsVo;
import com.elnolin.serveddesk.model.setting.CallViewTemplateSetting;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.QueueService;
import com.elnolin.serveddesk.service.message.SocketConnectionMonitor;
import com.elnolin.serveddesk.ui.BaseActivity;
import com.elnolin.serveddesk.ui.queue.fragment.BaseCallRightFragment;
import com.elnolin.serveddesk.ui.queue.fragment.CallLeftBarrageFragment;
import com.elnolin.serveddesk.ui.queue.fragment.CallLeftDefaultFragment;
import com.elnolin.serveddesk.ui.queue.fragment.CallLeftInstanceFragment;
import com.elnolin.serveddesk.ui.queue.fragment.CallLeftQrCodeFragment;
import com.elnolin.serveddesk.ui.queue.fragment.CallRightDefaultFragment;
import com.elnolin.serveddesk.ui.queue.fragment.CallRightThreeFragment;
import com.elnolin.serveddesk.ui.queue.fragment.CallRightTwoFragment;
import com.elnolin.serveddesk.utils.DeviceUtils;
import com.elnolin.serveddesk.utils.EmptyUtils;
import com.elnolin.serveddesk.utils.NetWorkUtils;
import com.elnolin.serveddesk.utils.PrefixUtils;
import com.elnolin.serveddesk.utils.QueueSoundUtils;
import com.elnolin.serveddesk.utils.SPUtils;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.utils.ToastUtils;
import com.elnolin.serveddesk.widget.SplitView;
import com.elnolin.serveddesk.widget.VideoPlayerDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QueueCallerActivity extends BaseActivity {

    /**
     * Log tag; its value equals the literal key passed to addActivity and removeActivity on the
     * application.
     */
    public static final String TAG = "QueueCallerActivity";

    /**
     * Used both as the poll period of mGetLocalQueueListTask and as the initial delay before the
     * first poll and the first mac upload in onCreate.
     */
    private static final long DELAY_MILLIS = 5000L;

    /**
     * Read from the launching intent, defaulting to true; updateSetting launches the next screen
     * with false. Push events are dropped only when this is true and the stored filter flag is
     * also set.
     */
    private boolean mNeedFilterPushMsg = true;

    // 播放控制工具类
    private QueueSoundUtils mQueueSoundUtils;

    private TextView mTvShopName;

    // 各种元素展示内容
    private LinearLayout mNoQueueLayout;
    private TextView mNoQueueShopName;
    private View mCustomTextView;
    private View mAddressView;
    private TextView mTvAddress;
    private ImageView mIconAddress;
    private View mPhoneView;
    private TextView mTvPhone;
    private ImageView mIconPhone;

    // 视频播放器对话框
    private VideoPlayerDialog mVideoPlayerDialog;

    private ImageView mLogoutBtn;

    private ImageView mIvSetting;

    // 2dfire 的logo
    private LinearLayout m2RalsalorLogo;

    /**
     * Created in onCreate on the main thread, so both self-reposting tasks run on the UI thread.
     */
    private Handler mHandler;

    /**
     * Source of the shared preferences, shop phone and address, and the voice and full-screen
     * video switches; it must be set before initView runs, because initSplitView and
     * initCustomText read it.
     */
    private Platform mPlatform;

    /**
     * May be null; each read in this class checks for null before using it, and
     * checkSocketConnectStatus reloads it on every resume.
     */
    private SocketConnectionMonitor mConnectionMonitor;

    // 排队列表
    private LinearLayout mNoNetworkLayout;
    private FrameLayout mQueueLayout;

    // 排队号布局
    Fragment mLeftFragment;
    /**
     * Its updateQueueSeatList and updateQueueNo return whether nothing is queued, which decides
     * between the queue layout and the no-queue layout.
     */
    BaseCallRightFragment mRightFragment;
    private SplitView mSplitView;

    // 是否竖屏展示
    private boolean isVertical = true;
    /**
     * Both flags are raised by TemplateSettingChangedEvent and consumed in onResume;
     * changeLeftView and changeRightView reset them to false when done.
     */
    private boolean leftViewChanged;
    private boolean rightViewChanged;

    // 获取当地排队号码列表task
    private Runnable mGetLocalQueueListTask = new Runnable() {
        @Override
        public void run() {
            if (!mIsStopped) {
                // Unlike requestQueueList, this asks only the socket and has no HTTP fallback, so
                // the 5-second poll never reaches the HTTP API.
                requestLocalQueueList();
            }
            mHandler.postDelayed(mGetLocalQueueListTask, DELAY_MILLIS);
        }
    };

    /**
     * Uploads the mac cache, then schedules itself again 86,400,000 ms (24 hours) later.
     */
    private Runnable upMacTimeTask = new Runnable() {
        @Override
        public void run() {
            upMacTimeCach();
            mHandler.postDelayed(upMacTimeTask, 1000 * 60 * 60 * 24);
        }
    };

    /**
     * True from onStop until the next onResume, which then reloads the queue list.
     */
    private boolean mIsStopped = false;
    // 上传mac缓存失败后的重试次数
    private int uploadRetryCount = 0;
    private TextView mTvNoQueueTime;
    /**
     * The clock format and the date are created on the first visible tick and reused each second;
     * java.sql.Date extends java.util.Date, so SimpleDateFormat accepts it.
     */
    private SimpleDateFormat timeFormat;
    private Date date;
    private Disposable timeDisposable;

    /**
     * 清除超过一天的mac缓存，记录本机的时间戳并上传
     */
    private void upMacTimeCach() {
        // The map stored on the application maps each key to the millisecond time it was last
        // stamped.
        ConcurrentHashMap<String, Long> macCaches = ServedApplication.getInstance().getMacCaches();
        // A null or empty map is replaced by a fresh one, so the loop and the puts below always
        // have a map to work on.
        if (EmptyUtils.isEmpty(macCaches))
            macCaches = new ConcurrentHashMap<>();
        // ConcurrentHashMap iterators are weakly consistent, so removing entries inside this loop
        // does not throw ConcurrentModificationException.
        for (Map.Entry<String, Long> entry : macCaches.entrySet()) {
            // Drops entries older than 86,400,000 ms; an entry stamped 25 hours ago is removed,
            // while one stamped 23 hours ago stays.
            if (System.currentTimeMillis() - entry.getValue() > 1000 * 60 * 60 * 24) {
                macCaches.remove(entry.getKey());
            }
        }
        // This device's own key is stamped with the current time, so it survives the next pruning
        // pass.
        if (EmptyUtils.isNotEmpty(ServedApplication.getInstance().getTcpKey())) {
            macCaches.put(ServedApplication.getInstance().getTcpKey(), System.currentTimeMillis());
        } else {//没有长连接的proxy时,用本机的标志唯一串和时间做key
            // The fallback key is the MD5 of the Android ID joined with the device ID; it is
            // stored on the application, so later runs reuse it instead of hashing again.
            String tcpKey = MD5Util.encode(DeviceUtils.getAndroidID() + DeviceUtils.getDeviceId(getApplicationContext()));
            ServedApplication.getInstance().setTcpKey(tcpKey);
            macCaches.put(tcpKey, System.currentTimeMillis());
        }
        // The pruned and stamped map is written back before the upload, so the application holds
        // it even if the upload fails.
        ServedApplication.getInstance().setMacCaches(macCaches);
        // Only the mac cache field is filled in the settings object that is serialized and sent.
        QueueSettingsVo queueSettingsVo = new QueueSettingsVo();
        queueSettingsVo.setMacCaches(macCaches);
        String json = null;
        try {
            json = JsonMapper.toJsonString(queueSettingsVo);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If serialization threw, json stays null and nothing is sent, and no retry is scheduled.
        if (!EmptyUtils.isEmpty(json)) {
            QueueService.upQueueSettings(this, json, new RequestCallback<String>() {
                @Override
                public void onResponse(String response) {
                    super.onResponse(response);
                }

                @Override
                public void onFailure(String message) {
                    super.onFailure(message);
                    // Failures 1 to 3 raise the count to 1, 2 and 3, each followed by a 20-second
                    // wait and a fresh upMacTimeCach call; on failure 4 the count reaches 4, is
                    // reset to 0 and retrying stops.
                    uploadRetryCount++;
                    if (uploadRetryCount > 3) {
                        uploadRetryCount = 0;
                        return;
                    } else {
                        try {
                            Thread.sleep(20 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The retry rebuilds the map from the application state, so it also prunes
                        // again and restamps this device.
                        upMacTimeCach();
                    }
                }

            });

        }

    }

    /**
     * Reloads the monitor from the application so later requests use the current one, then sets
     * the setting icon from its connection state.
     */
    private void checkSocketConnectStatus() {
        mConnectionMonitor = ServedApplication.getInstance().getSocketMonitor();
        if (mConnectionMonitor != null && mConnectionMonitor.isConnected()) {
            showSocketConnectedView();
        } else {
            showSocketDisConnectedView();
        }
    }

    /**
     * callViewTemplateSetting must already be loaded, as onCreate does, because both fragment
     * loaders switch on it.
     */
    private void initView() {

        // 加载左边显示
        loadLeftView();
        // 加载右边显示
        loadRightView();

        // 退出按钮 退出排队机按钮
        mLogoutBtn = (ImageView) findViewById(R.id.btn_logout);
        mIvSetting = (ImageView) findViewById(R.id.image_setting);
        mNoNetworkLayout = (LinearLayout) findViewById(R.id.no_network_layout);
        mQueueLayout = (FrameLayout) findViewById(R.id.queue_layout);
        mNoQueueLayout = (LinearLayout) findViewById(R.id.no_queue_layout);
        mNoQueueShopName = (TextView) findViewById(R.id.tv_no_queue_shop_name);
        mTvNoQueueTime = (TextView) findViewById(R.id.tv_no_queue_time);
        mCustomTextView = findViewById(R.id.view_custom_text);
        mAddressView = findViewById(R.id.view_shop_address);
        mPhoneView = findViewById(R.id.view_shop_phone);
        mTvAddress = (TextView) findViewById(R.id.tv_shop_address);
        mTvPhone = (TextView) findViewById(R.id.tv_shop_phone);
        mSplitView = (SplitView) findViewById(R.id.splitView_queue_call);
        mIconAddress = (ImageView) findViewById(R.id.ic_shop_address);
        mIconPhone = (ImageView) findViewById(R.id.ic_shop_phone);

        // The shop name header is looked up only in the vertical layout; in the horizontal layout
        // mTvShopName stays null, and initShopName checks for that.
        if (isVertical) {
            mTvShopName = (TextView) findViewById(R.id.tv_shop_name);
        }

        // 视频播放对话框
        mVideoPlayerDialog = new VideoPlayerDialog(QueueCallerActivity.this);

        m2RalsalorLogo = (LinearLayout) findViewById(R.id.ll_2dfire_logo);
        // The logo shows only for the channel matching "ralsalor" and when module_flag is not 1.
        if ("ralsalor".equalsIgnoreCase(CommonConstants.CHANNEL_RALSALOR)) {
            // onReceivedModuleFlagChangeEvent re-applies this module_flag rule later, but without
            // the channel test.
            if (ShareHelper.getIntValue(ShareHelper.getSp(this), "module_flag") == 1) {
                m2RalsalorLogo.setVisibility(View.GONE);
            } else {
                m2RalsalorLogo.setVisibility(View.VISIBLE);
            }
        } else {
            m2RalsalorLogo.setVisibility(View.GONE);
        }

        // Runs after the views are found; initSplitView and the timer use mSplitView and
        // mTvNoQueueTime.
        initSplitView();
        initShopName();
        initTimer();
        initCustomText();
    }

    /**
     * 加载右边排队显示
     */
    private void loadRightView() {
        // 根据设置，加载不同的右边显示view
        switch (callViewTemplateSetting.getCallRightViewType()) {
            // Right view types map 0 to the default fragment, 1 to the two-column fragment and 2
            // to the three-column fragment.
            case 0:
                mRightFragment = CallRightDefaultFragment.getInstance();
                break;

            case 1:
                mRightFragment = CallRightTwoFragment.getInstance();
                break;

            case 2:
                mRightFragment = CallRightThreeFragment.getInstance();
                break;
        }

        // The right fragment is always added to queue_layout, whatever the orientation.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.queue_layout, mRightFragment, mRightFragment.getTag());
        ft.commit();

    }

    /**
     * Reloaded from AppSetting in onCreate, changeLeftView, changeRightView and changeIcons;
     * showSocketConnectedView reads its background type.
     */
    private CallViewTemplateSetting callViewTemplateSetting;

    private void loadLeftView() {
        // 根据设置，加载不同的左边显示view
        switch (callViewTemplateSetting.getCallLeftViewType()) {
            // Left view types map 0 to default, 1 to barrage, 2 to instance and 3 to QR code.
            case 0:
                mLeftFragment = CallLeftDefaultFragment.getInstance();
                break;

            case 1:
                mLeftFragment = CallLeftBarrageFragment.getInstance();
                break;

            case 2:
                mLeftFragment = CallLeftInstanceFragment.getInstance();
                break;

            case 3:
                mLeftFragment = CallLeftQrCodeFragment.getInstance();
                break;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Vertical layouts stack the left fragment on top (view_top); horizontal ones put it
        // beside the queue (view_left).
        if (isVertical)
            ft.add(R.id.view_top, mLeftFragment, mLeftFragment.getTag());
        else
            ft.add(R.id.view_left, mLeftFragment, mLeftFragment.getTag());
        ft.commit();
    }

    /**
     * Reloads the template and swaps the right fragment only when its class differs from the
     * requested type; for example, type 1 while a CallRightTwoFragment is shown changes nothing.
     */
    private void changeRightView() {
        callViewTemplateSetting = AppSetting.CallViewTemplate
                .getCallViewTemplateSetting(this);

        int rightViewType = callViewTemplateSetting.getCallRightViewType();
        // The flag raised by the event is overwritten here, so only a real class change triggers
        // the replace below.
        rightViewChanged = false;
        switch (rightViewType) {
            case 0:

                if (!(mRightFragment instanceof CallRightDefaultFragment)) {
                    mRightFragment = CallRightDefaultFragment.getInstance();
                    rightViewChanged = true;
                }

                break;

            case 1:

                if (!(mRightFragment instanceof CallRightTwoFragment)) {
                    mRightFragment = CallRightTwoFragment.getInstance();
                    rightViewChanged = true;
                }

                break;

            case 2:

                if (!(mRightFragment instanceof CallRightThreeFragment)) {
                    mRightFragment = CallRightThreeFragment.getInstance();
                    rightViewChanged = true;
                }
                break;
        }

        if (rightViewChanged) {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.queue_layout, mRightFragment, mRightFragment.getTag());
            ft.commit();
            // The new fragment starts empty, so the list is requested again to fill it.
            requestQueueList();
            // Clearing the stored width lets initSplitView fall back to the default width for the
            // new right fragment type.
            ShareHelper.clearValue(mPlatform.getSp(),
                    "%s_call_view_width");
            initSplitView();
        }
        rightViewChanged = false;
    }

    /**
     * Same swap rule as changeRightView; a left change keeps the stored split size and does not
     * reload queue data.
     */
    private void changeLeftView() {
        callViewTemplateSetting = AppSetting.CallViewTemplate
                .getCallViewTemplateSetting(this);

        int leftViewType = callViewTemplateSetting.getCallLeftViewType();
        leftViewChanged = false;
        switch (leftViewType) {
            case 0:

                if (!(mLeftFragment instanceof CallLeftDefaultFragment)) {
                    mLeftFragment = CallLeftDefaultFragment.getInstance();
                    leftViewChanged = true;

                }
                break;

            case 1:

                if (!(mLeftFragment instanceof CallLeftBarrageFragment)) {
                    mLeftFragment = CallLeftBarrageFragment.getInstance();
                    leftViewChanged = true;
                }

                break;

            case 2:

                if (!(mLeftFragment instanceof CallLeftInstanceFragment)) {
                    mLeftFragment = CallLeftInstanceFragment.getInstance();
                    leftViewChanged = true;
                }

                break;

            case 3:

                if (!(mLeftFragment instanceof CallLeftQrCodeFragment)) {
                    mLeftFragment = CallLeftQrCodeFragment.getInstance();
                    leftViewChanged = true;
                }

                break;
        }

        if (leftViewChanged) {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            if (isVertical)
                ft.replace(R.id.view_top, mLeftFragment,
                        mLeftFragment.getTag());
            else
                ft.replace(R.id.view_left, mLeftFragment, mLeftFragment.getTag());
            ft.commit();
            initSplitView();
        }
        leftViewChanged = false;
    }

    /**
     * 设置SplitView的样式等
     */
    private void initSplitView() {
        // Reapplies the saved divider position; both branches defer the resize by 200 ms through
        // postDelayed on the SplitView.
        if (isVertical) {
            // 调整长宽比例
            final int height = ShareHelper.getIntValue(
                    mPlatform.getSp(), "call_view_height");

            mSplitView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A stored height above 0 restores the dragged size; -1 means the secondary
                    // area was collapsed; 0 (nothing stored) leaves the layout's own size.
                    if (height > 0) {
                        mSplitView.setPrimaryContentSize(height);
                        mSplitView.setSecondaryVisibility(View.VISIBLE);
                        // 如果当前加载的是广告页，则滚动条改变
                        if (mLeftFragment instanceof CallLeftDefaultFragment || mLeftFragment instanceof CallLeftQrCodeFragment) {
                            ResetMarqueeViewEvent event = new ResetMarqueeViewEvent();
                            event.setVisibility(View.VISIBLE);
                            // Reset false shows the marquee without restarting it; after a drag,
                            // adjustSplitView sends reset true instead.
                            event.setReset(false);
                            EventBus.getDefault().post(event);
                        }
                    } else if (height == -1) {
                        mSplitView.maximizePrimaryContent();
                        mSplitView.setSecondaryVisibility(View.INVISIBLE);
                        // 如果当前加载的是广告页，则滚动条改变
                        if (mLeftFragment instanceof CallLeftDefaultFragment || mLeftFragment instanceof CallLeftQrCodeFragment) {
                            ResetMarqueeViewEvent event = new ResetMarqueeViewEvent();
                            event.setVisibility(View.INVISIBLE);
                            EventBus.getDefault().post(event);
                        }
                    }

                }
            }, 200);
        } else {
            // 调整长宽比例
            int width = ShareHelper.getIntValue(
                    mPlatform.getSp(), "%s_call_view_width");
            // With no stored width, the default is 450 for the default fragment, 550 for the
            // two-column one, and -1 (secondary hidden) for the three-column one.
            if (width == 0) {
                if (mRightFragment instanceof CallRightDefaultFragment) {
                    width = 450;
                } else if (mRightFragment instanceof CallRightTwoFragment) {
                    width = 550;
                } else if (mRightFragment instanceof CallRightThreeFragment) {
                    width = -1;
                }
            }

            final int rightWidth = width;

            // 调整长宽比例
            mSplitView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Unlike the vertical branch, which sets INVISIBLE, this hides the secondary
                    // area with GONE, and barrage left fragments also get the marquee event.
                    if (rightWidth == -1) {

                        mSplitView.setSecondaryVisibility(View.GONE);
                        mSplitView.maximizePrimaryContent();
                        // 如果当前加载的是广告页或者弹幕，则滚动条改变
                        if (mLeftFragment instanceof CallLeftDefaultFragment || mLeftFragment instanceof CallLeftQrCodeFragment
                                || mLeftFragment instanceof CallLeftBarrageFragment) {
                            ResetMarqueeViewEvent event = new ResetMarqueeViewEvent();
                            event.setVisibility(View.INVISIBLE);
                            EventBus.getDefault().post(event);
                        }
                    } else {

                        mSplitView.setPrimaryContentSize(rightWidth);
                        mSplitView
                                .setSecondaryVisibility(View.VISIBLE);

                        // 如果当前加载的是广告页或者弹幕，则滚动条改变
                        if (mLeftFragment instanceof CallLeftDefaultFragment || mLeftFragment instanceof CallLeftQrCodeFragment
                                || mLeftFragment instanceof CallLeftBarrageFragment) {
                            ResetMarqueeViewEvent event = new ResetMarqueeViewEvent();
                            event.setVisibility(View.VISIBLE);
                            event.setReset(false);
                            EventBus.getDefault().post(event);
                        }

                    }

                }
            }, 200);
        }
    }

    private void initShopName() {
        String shopName = AppSetting.Shop.getShopSetting(this).getShopName();
        // An empty name leaves both the no-queue title and the vertical header at their layout
        // text.
        if (shopName != null && !TextUtils.isEmpty(shopName)) {
            mNoQueueShopName.setText(shopName);

            if (isVertical && mTvShopName != null)
                mTvShopName.setText(shopName);
        }

    }

    @SuppressLint({"SimpleDateFormat", "CheckResult"})
    private void initTimer() {

        // Emits at once and then every second; observeOn moves each tick to the main thread so the
        // TextView can be updated, and onDestroy disposes the subscription.
        timeDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // The clock text only changes while the no-queue time view is visible.
                        if (mTvNoQueueTime.getVisibility() == View.VISIBLE) {
                            long now = System.currentTimeMillis();
                            if (timeFormat == null) {
                                timeFormat = new SimpleDateFormat("HH:mm:ss");
                            }
                            if (date == null) {
                                date = new Date(now);
                            }
                            date.setTime(now);
                            mTvNoQueueTime.setText(timeFormat.format(date));
                        }
                    }
                });
    }

    private void initCustomText() {
        String shopPhone = mPlatform.getShopPhone();
        String shopAddress = mPlatform.getShopAddress();

        // The whole contact row is hidden only when both phone and address are blank; otherwise
        // each item shows or hides on its own.
        if (StringUtils.isBlank(shopPhone) && StringUtils.isBlank(shopAddress)) {
            mCustomTextView.setVisibility(View.GONE);
        } else {
            mCustomTextView.setVisibility(View.VISIBLE);
            if (StringUtils.isBlank(shopPhone)) {
                mPhoneView.setVisibility(View.GONE);
            } else {
                mPhoneView.setVisibility(View.VISIBLE);
                mTvPhone.setText(shopPhone);
            }

            if (StringUtils.isBlank(shopAddress)) {
                mAddressView.setVisibility(View.GONE);
            } else {
                mAddressView.setVisibility(View.VISIBLE);
                mTvAddress.setText(shopAddress);
            }
        }

    }

    private void setListener() {
        mLogoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 两秒内连续点击两次才退出
                if (System.currentTimeMillis() - exitTime < 2000) {
                    ServedApplication.getInstance().exit();
                } else {
                    exitTime = System.currentTimeMillis();
                    ToastUtils.showShortToast(R.string.logout_btn_tip);
                }
            }
        });
        mSplitView.setOnDragFinishedListener(new SplitView.OnDragFinishedListener() {
            @Override
            public void onDragFinished(int size) {
                // The dragged size goes to the key matching the orientation, the same keys
                // initSplitView reads.
                if (isVertical) {
                    ShareHelper.setIntValue(mPlatform.getSp(),
                            "call_view_height", size);
                } else {
                    ShareHelper.setIntValue(mPlatform.getSp(),
                            "%s_call_view_width", size);
                }

                // The dragged size is saved first; adjustSplitView may then overwrite it with -1.
                adjustSplitView();
            }
        });
    }

    /***
     * 拖动结束后，副区域尺寸小于1时视为隐藏并保存，否则显示副区域
     */
    private void adjustSplitView() {
        // A secondary size below 1 counts as collapsed: -1 is stored, so initSplitView later
        // maximizes the primary content and hides the secondary area.
        if (mSplitView.getSecondaryContentSize() < 1) {
            if (isVertical) {
                ShareHelper.setIntValue(mPlatform.getSp(),
                        "call_view_height", -1);
            } else {
                ShareHelper.setIntValue(mPlatform.getSp(),
                        "%s_call_view_width", -1);
            }
            mSplitView.setSecondaryVisibility(View.INVISIBLE);
            // 如果当前加载的是广告页或者弹幕或二维码，则滚动条改变
            if (mLeftFragment instanceof CallLeftDefaultFragment || mLeftFragment instanceof CallLeftQrCodeFragment
                    || mLeftFragment instanceof CallLeftBarrageFragment) {
                ResetMarqueeViewEvent event = new ResetMarqueeViewEvent();
                event.setVisibility(View.INVISIBLE);
                EventBus.getDefault().post(event);
            }
        } else {

            mSplitView.setSecondaryVisibility(View.VISIBLE);
            // 如果当前加载的是广告页或者弹幕或二维码，则滚动条改变
            if (mLeftFragment instanceof CallLeftDefaultFragment || mLeftFragment instanceof CallLeftQrCodeFragment
                    || mLeftFragment instanceof CallLeftBarrageFragment) {
                ResetMarqueeViewEvent event = new ResetMarqueeViewEvent();
                event.setVisibility(View.VISIBLE);
                event.setReset(true);
                EventBus.getDefault().post(event);
            }
        }
    }

    private void requestLocalQueueList() {
        // With no active network, the no-queue and no-network views are shown, and the no-network
        // view also switches the icon to the warning image.
        if (!NetWorkUtils.isNetworkActive(this)) {
            showNoQueueView();
            showNoNetworkView();
            return;
        }

        hideNoNetworkView();

        if (mConnectionMonitor != null && mConnectionMonitor.isConnected()) {

            showSocketConnectedView();

            // 通过socket获取
            mConnectionMonitor.getQueueSeatList();

        } else {

            showSocketDisConnectedView();
        }
    }

    /**
     * Called from onCreate, from onResume after a stop, on RefreshQueueCallerListEvent, on network
     * reconnect and after a right-view swap.
     */
    private void requestQueueList() {
        if (!NetWorkUtils.isNetworkActive(this)) {
            showNoQueueView();
            showNoNetworkView();
            return;
        }

        hideNoNetworkView();

        if (mConnectionMonitor != null && mConnectionMonitor.isConnected()) {

            // A socket request gets its reply as a ReceivedQueueSeatListEvent, handled by
            // onReceivedQueueSeatListEvent.
            showSocketConnectedView();

            // 通过socket获取
            mConnectionMonitor.getQueueSeatList();

        } else {

            showSocketDisConnectedView();

            // 通过http接口获取
            QueueService.querySeatTypeList(this,
                    new RequestCallback<List<QueueSeat>>() {
                        @Override
                        public void onResponse(final List<QueueSeat> response) {
                            super.onResponse(response);
                            // The HTTP callback thread is not assumed to be the UI thread, so the
                            // list update is posted to it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateQueueSeatList(response);
                                }
                            });
                        }

                        @Override
                        public void onFailure(String message) {
                            super.onFailure(message);
                            showNoQueueView();
                        }
                    });
        }
    }

    /**
     * 更新本地排队号码列表
     */
    private void updateQueueSeatList(List<QueueSeat> queues) {
        // A null list shows the no-queue view; an empty list is judged by the right fragment.
        if (queues == null) {
            showNoQueueView();
            return;
        }

        if (mRightFragment != null) {
            boolean noQueue = mRightFragment.updateQueueSeatList(queues);
            if (noQueue) {
                showNoQueueView();
            } else {
                hideNoQueueView();
            }
        }
    }

    /**
     * Applies a single pushed queue number to the right fragment and toggles the no-queue layout
     * from its answer.
     */
    private void updateQueueNo(NotifyQueueCodeEvent event) {
        if (event == null) {
            return;
        }

        if (mRightFragment != null) {
            boolean noQueue = mRightFragment.updateQueueNo(event);
            if (noQueue) {
                showNoQueueView();
            } else {
                hideNoQueueView();
            }
        }
    }

    private void showNoQueueView() {
        // The full-screen video is attempted before the early return, so it can still appear when
        // the no-queue layout is already showing.
        showVideoFullScreen();
        if (mNoQueueLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // runOnUiThread lets callers on callback threads use this method; it runs at once when
        // already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNoQueueLayout.setVisibility(View.VISIBLE);
                mQueueLayout.setVisibility(View.GONE);
            }
        });
    }

    private void hideNoQueueView() {
        hideVideoFullScreen();
        if (mQueueLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNoQueueLayout.setVisibility(View.GONE);
                mQueueLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showVideoFullScreen() {
        if (mVideoPlayerDialog != null && !mVideoPlayerDialog.isShowing()) {
            // The dialog only opens when the platform enables full-screen video; exceptions from
            // show are swallowed, and the event is posted only if show succeeds.
            if (mPlatform.isPlayVideoFullScreen()) {
                try {
                    mVideoPlayerDialog.show();
                    VideoPlayerDialogEvent event = new VideoPlayerDialogEvent();
                    event.setShowing(true);
                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                }
            }
        }
    }

    private void hideVideoFullScreen() {
        if (mVideoPlayerDialog != null && mVideoPlayerDialog.isShowing()) {
            try {
                // The video is stopped before the dialog is dismissed, and listeners are then told
                // it is no longer showing.
                mVideoPlayerDialog.stop();
                mVideoPlayerDialog.dismiss();
                VideoPlayerDialogEvent event = new VideoPlayerDialogEvent();
                event.setShowing(false);
                EventBus.getDefault().post(event);
            } catch (Exception e) {

            }
        }
    }

    private void showNoNetworkView() {
        mNoNetworkLayout.setVisibility(View.VISIBLE);
        showSocketDisConnectedView();
    }

    private void hideNoNetworkView() {
        mNoNetworkLayout.setVisibility(View.GONE);
    }

    private void showSocketConnectedView() {
        // Background type 5 uses the light icon set and every other type the dark set, the same
        // rule as changeIcons.
        if (callViewTemplateSetting.getCallBgType() == 5) {
            mIvSetting.setImageResource(R.drawable.ic_setting_light);
        } else {
            mIvSetting.setImageResource(R.drawable.ic_setting_dark);
        }
    }

    private void showSocketDisConnectedView() {
        mIvSetting.setImageResource(R.drawable.ic_setting_warn);
    }

    private void updateSetting(int updateType) {
        // Starts the update screen with push filtering off and the given update type, then
        // finishes this screen, so onDestroy runs its cleanup.
        Intent intent = new Intent(QueueCallerActivity.this,
                QueueUpdateActivity.class);
        intent.putExtra("needFilterPushMsg", false);
        intent.putExtra("updateType",
                updateType);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the stored login through ShareHelper, opens the launcher and finishes this screen.
     */
    private void logout() {
        // 退出
        ShareHelper.logout(ShareHelper.getSp(QueueCallerActivity.this));

        Intent intent = new Intent(QueueCallerActivity.this,
                LauncherActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 每次切换，都需要初始化，
        callViewTemplateSetting = AppSetting.CallViewTemplate
                .getCallViewTemplateSetting(this);
        // 判断是否为竖屏，1为竖版
        isVertical = callViewTemplateSetting.getSystemDirection() == 1;

        if (isVertical) {
            setContentView(R.layout.activity_queue_caller_vertical);
        } else {
            setContentView(R.layout.activity_queue_caller);
        }

        // Registered before any request goes out, so socket replies and push events reach this
        // screen.
        EventBus.getDefault().register(this);
        mNeedFilterPushMsg = getIntent().getBooleanExtra("needFilterPushMsg", true);

        // 播放控制工具类
        mQueueSoundUtils = new QueueSoundUtils();

        mHandler = new Handler();
        mPlatform = ServedApplication.getInstance().getPlatform();
        // mHandler, mPlatform and the monitor must be set before initView and requestQueueList,
        // which use them.
        mConnectionMonitor = ServedApplication.getInstance().getSocketMonitor();
        ServedApplication.getInstance().addActivity(this, "QueueCallerActivity");
        initView();
        setListener();
        requestQueueList();
        // Both repeating tasks first run 5 seconds after creation; onDestroy removes their
        // callbacks from the Handler.
        mHandler.postDelayed(mGetLocalQueueListTask, DELAY_MILLIS);
        mHandler.postDelayed(upMacTimeTask, DELAY_MILLIS);

        //Bugly上报UserID
        CrashReport.setUserId(ShareHelper.getEntityId(mPlatform.getSp()));
        ShareHelper.initLoginTime(ShareHelper.getSp(this));

        //请求排队设置
        QueueService.getQueueSettings(this);

        //获取mac配置
        QueueService.getMacConfig(this, new QueueService.OnTaskCompleteListener() {
            @Override
            public void onComplete() {
                // Once the mac configuration has loaded, the upload task runs again at once so the
                // new configuration is stamped.
                mHandler.post(upMacTimeTask);//更新时间戳
            }
        });

        //同步排队状态
        QueueService.getQueueStatus(this);

        //注册tcp
        ServedApplication.getInstance().registMes();
    }

    /**
     * Reloads the template and recolours the exit, setting, phone and address icons; background
     * type 5 takes the light set.
     */
    private void changeIcons() {
        callViewTemplateSetting = AppSetting.CallViewTemplate
                .getCallViewTemplateSetting(this);
        if (callViewTemplateSetting.getCallBgType() == 5) {
            mLogoutBtn.setImageResource(R.drawable.ic_set_exit_light);
            mIvSetting.setImageResource(R.drawable.ic_setting_light);
            mIconPhone.setImageResource(R.drawable.ic_phone_light);
            mIconAddress.setImageResource(R.drawable.ic_address_light);
        } else {
            mLogoutBtn.setImageResource(R.drawable.ic_set_exit_dark);
            mIvSetting.setImageResource(R.drawable.ic_setting_dark);
            mIconPhone.setImageResource(R.drawable.ic_phone_dark);
            mIconAddress.setImageResource(R.drawable.ic_address_dark);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChange(RefreshQueueCallerListEvent event) {
        // Ignored while stopped; onResume then reloads the list anyway.
        if (!mIsStopped)
            requestQueueList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyBroadcastEvent(NotifyBroadcastEvent event) {
        // Events are dropped only when both the intent flag and the stored filter flag are true.
        if (mNeedFilterPushMsg && ShareHelper
                .isFilterPushMsg(ShareHelper.getSp(QueueCallerActivity.this)))
            return;
        if (event.getBroadcastCode() != null) {
            // Broadcast audio plays only when call voice is enabled on the platform.
            if (mPlatform.isPlayCallVoice()) {
                mQueueSoundUtils.playBroadCast(event.getBroadcastCode(), false);
                Log.d(TAG, "收到播放广播音频事件" + ShareHelper.getEntityId(ShareHelper.getSp(QueueCallerActivity.this)));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyQueueCodeEvent(NotifyQueueCodeEvent event) {
        if (mNeedFilterPushMsg && ShareHelper
                .isFilterPushMsg(ShareHelper.getSp(QueueCallerActivity.this)))
            return;
        if (event.getQueueCode() != null) {
            // 更新本地列表显示
            updateQueueNo(event);

            if (mPlatform.isPlayCallVoice()) {
                // The spoken number comes from PrefixUtils, built from the queue code together
                // with its seat type code.
                mQueueSoundUtils.playNotify(PrefixUtils.getInstance().getUnModifyCode(
                        event.getQueueCode(), event.getSeatTypeCode()));
            }
            Log.d(TAG, "收到播放叫排队单号音频事件" + ShareHelper.getEntityId(ShareHelper.getSp(QueueCallerActivity.this)));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivedQueueSeatListEvent(ReceivedQueueSeatListEvent event) {
        // Socket replies to getQueueSeatList arrive here and go through the same null and no-queue
        // handling as HTTP results.
        updateQueueSeatList(event.getQueueSeatList());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivedModuleFlagChangeEvent(ModuleFlagChangeEvent event) {
        if (ShareHelper.getIntValue(ShareHelper.getSp(QueueCallerActivity.this), "module_flag") == 1) {
            m2RalsalorLogo.setVisibility(View.GONE);
        } else {
            m2RalsalorLogo.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingUpdateEvent(SettingUpdateEvent event) {
        // Types 0 and 2 to 6 restart the screen through the update activity; type 1 and any other
        // value are ignored here.
        switch (event.getUpdateType()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                updateSetting(event.getUpdateType());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTcpConnectedEvent(TcpConnectedEvent event) {
        showSocketConnectedView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTcpDisConnectedEvent(TcpDisConnectedEvent event) {
        showSocketDisConnectedView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogoutEvent(LogoutEvent event) {
        logout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInitSoundPoolEvent(InitSoundPoolEvent event) {
        if (mQueueSoundUtils != null) {
            // The sound pool is set up only when call voice is enabled.
            if (mPlatform.isPlayCallVoice()) {
                mQueueSoundUtils.initSoundPool();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingChangedEvent(TemplateSettingChangedEvent event) {
        if (event == null) {
            return;
        }

        // Only flags are raised here; the fragments are swapped in the next onResume, after the
        // settings screen has closed.
        if (event.isLeftViewChanged()) {
            leftViewChanged = true;
        }

        if (event.isRightViewChanged()) {
            rightViewChanged = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBroadcastPlayRuleChangeEvent(BroadcastPlayRuleChangeEvent event) {
        if (event != null && event.isPlayBroadcast()) {
            //初始化播放规则，并开启线程播放
            if (mPlatform.isPlayCallVoice()) {
                mQueueSoundUtils.initPlayBroadcastInFreeTimeThread(this);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChangeEvent(NetWorkChangeEvent event) {
        Log.d(TAG, "onNetWorkChangeEvent");
        // On reconnect, messaging is registered again, the mac cache is re-uploaded and the list
        // reloaded; on disconnect, messaging is unregistered.
        if (event != null && event.isConnected()) {
            ServedApplication.getInstance().registMes();
            upMacTimeCach();
            requestQueueList();
        } else if (event != null && !event.isConnected()) {
            ServedApplication.getInstance().unRegistMes();
        }
    }

    /**
     * Time of the last logout click that only showed the hint; starts at 0.
     */
    private long exitTime;

    @Override
    public void onBackPressed() {
        ToastUtils.showShortToast(R.string.please_click_logout_btn);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the settings screen and returns true, so the key counts as handled.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // 跳转到设置界面
            Intent intent = new Intent(QueueCallerActivity.this,
                    QueueSettingActivity.class);
            startActivity(intent);

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Public with a single View parameter, the signature Android's XML onClick attribute needs.
     */
    public void onSettingClick(View v) {
        // 跳转到设置界面
        Intent intent = new Intent(QueueCallerActivity.this,
                QueueSettingActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //如果是从设置界面返回
        if (mIsStopped) {
            requestQueueList();
            mIsStopped = false;
        }

        // 检查并且改变背景
        changeBackground();

        // 根据背景切换图标
        changeIcons();

        //检查连接状态
        checkSocketConnectStatus();

        // Template changes flagged while the screen was in the background are applied after the
        // background and icons have been refreshed.
        if (leftViewChanged) {
            changeLeftView();
        }

        if (rightViewChanged) {
            changeRightView();
        }

        Log.d(TAG, "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the 5-second poll's requests and list-change reloads until the next resume; a
        // showing video is stopped and closed.
        mIsStopped = true;

        if (mVideoPlayerDialog != null && mVideoPlayerDialog.isShowing()) {
            mVideoPlayerDialog.stop();
            mVideoPlayerDialog.dismiss();
        }
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reverses the onCreate setup: removes the application registration, unregisters from
        // EventBus and clears the Handler.
        ServedApplication.getInstance().removeActivity("QueueCallerActivity");
        EventBus.getDefault().unregister(this);
        // Ends the 5 s poll and the daily upload, which repost themselves.
        mHandler.removeCallbacksAndMessages(null);
        // Ends the one-second clock subscription started in initTimer.
        timeDisposable.dispose();
        // 释放资源
        mQueueSoundUtils.release();

        if (mVideoPlayerDialog != null) {
            mVideoPlayerDialog.release();
        }
        Log.d(TAG, "onDestroy");
        // Saves the current application language under the "oldlang" key before the long
        // connection is closed.
        SPUtils.put(this, "oldlang", ServedApplication.getInstance().getLanguage());
        //关闭长连接
        ServedApplication.getInstance().unRegistMes();
    }
}
