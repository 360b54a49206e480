/*
 * Login screen for the served system that shows a server-issued QR code and waits for it to be
 * scanned. requestQrCode fetches a code and sends it through MyHandler to draw the image.
 * mCheckLoginTask checks the login status for mCurrentQrCode two minutes after each getQrCode; any
 * outcome other than a valid login fetches a new code and schedules the next check. A valid result
 * stores the login and, like a LogonEvent from EventBus, leads to doLogin, which opens the served
 * update screen and finishes this one.
 */
package com.elnolin.serveddesk.ui.served;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.event.LogonEvent;
import com.elnolin.serveddesk.event.ReConnectMqttEvent;
import com.elnolin.serveddesk.model.LoginStatusVo;
import com.elnolin.serveddesk.model.QrCodeResultVo;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.RequestService;
import com.elnolin.serveddesk.ui.BaseActivity;
import com.elnolin.serveddesk.utils.LoginQrImageCreator;
import com.elnolin.serveddesk.utils.ToastUtils;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 服务员呼叫系统登录页面
 */
public class ServedLoginActivity extends BaseActivity {

    private static final String TAG = "ServedLoginActivity";

    /**
     * Message codes dispatched by MyHandler.handleMessage.
     */
    private static final int MSG_GET_QR_CODE_ERROR = 0;
    private static final int MSG_REFRESH_QR_IMAGE = 1;
    private static final int MSG_LOGIN = 2;
    /**
     * Bundle key that carries the code from requestQrCode to MyHandler.
     */
    private static final String QR_CODE = "qr_code";

    /**
     * 2 × 60 × 1000 = 120000 ms, so the status is checked two minutes after each getQrCode.
     */
    private static final long DELAY_MILLIS = 2 * 60 * 1000;
    /**
     * Created in onCreate on the main thread, so its messages and the delayed check run on the UI
     * thread.
     */
    private MyHandler mHandler;

    // 登录二维码
    private ImageView mLoginQrImg;
    private TextView mUnValidQrCodeTv;

    private LoginQrImageCreator mLoginQrImageCreator;

    /**
     * Code from the last successful fetch. It stays null until then, and in that case the check
     * task just fetches again.
     */
    private String mCurrentQrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLoginQrImageCreator = new LoginQrImageCreator();
        // Must exist before getQrCode, which posts the check task to it.
        mHandler = new MyHandler(this);
        initMainView();
        getQrCode();
        // The registration lets a LogonEvent finish the login without waiting for the next status
        // check; onDestroy undoes it.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new ReConnectMqttEvent());
    }

    private void initMainView() {
        mLoginQrImg = (ImageView) findViewById(R.id.image_login_qr);
        mUnValidQrCodeTv = (TextView) findViewById(R.id.tv_unavailable_qrcode);
        TextView mVersionNameTv = (TextView) findViewById(R.id.tv_version_name);
        TextView mAppNameTv = (TextView) findViewById(R.id.tv_app_name);
        mVersionNameTv.setText(String.format(getString(R.string.version_format),
                ServedApplication.getInstance().getVersionName()));
        // The app name follows the configured platform, even on this served login screen.
        mAppNameTv.setText(ServedApplication.getInstance().getPlatform().isQueue()
                ? getString(R.string.app_name_call) : getString(R.string.app_name_served));

        // A tap only replaces the code; the pending status check keeps its original timing.
        mLoginQrImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestQrCode();
            }
        });
    }

    /**
     * Used when a fetch fails: a placeholder image plus the unavailable-code text, which
     * MSG_REFRESH_QR_IMAGE hides again.
     */
    private void showInValidQrImage(){
        mLoginQrImg.setImageResource(R.drawable.bg_qr_default);
        mUnValidQrCodeTv.setVisibility(View.VISIBLE);
    }

    /**
     * 获取登录的二维码
     */
    private void getQrCode() {
        // Fetches a code and schedules one status check. Tapping the image calls requestQrCode
        // directly, which only refreshes the code and schedules nothing. A late status check on a
        // destroyed screen does nothing.
        if (isDestroyed()) {
            return;
        }
        requestQrCode();
        mHandler.postDelayed(mCheckLoginTask, DELAY_MILLIS);
    }

    private void requestQrCode() {
        showLoadingDialog();
        RequestService.getQrCode(this, new RequestCallback<QrCodeResultVo>() {
            @Override
            public void onResponse(QrCodeResultVo result) {
                // 更新当前二维码Content
                String qrCode = result.getCodeId();
                // Stored before the image message is sent, so a status check that runs from now on
                // uses the new code.
                mCurrentQrCode = qrCode;
                Bundle bundle = new Bundle();
                bundle.putString(QR_CODE , qrCode);
                Message message = new Message();
                message.what = MSG_REFRESH_QR_IMAGE;
                message.setData(bundle);
                // The image is drawn in MyHandler rather than in this callback, so it runs on the
                // handler's thread.
                mHandler.sendMessage(message);
                dismissLoadingDialog();
            }

            @Override
            public void onFailure(String errMsg) {
                Message message = new Message();
                message.what = MSG_GET_QR_CODE_ERROR;
                mHandler.sendMessage(message);
                // The server's error text is appended to the fetch-failure message.
                ToastUtils.showLongToastSafe(getString(R.string.get_qr_fail) + errMsg);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Example: a code is fetched at 0 s and checked at 120 s. If the shop info is missing or the
     * request fails, a new code is fetched and the next check runs at 240 s. Only a valid result
     * ends the cycle.
     */
    private Runnable mCheckLoginTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentQrCode != null) {
                RequestService.checkLoginStatus(mCurrentQrCode, new RequestCallback<LoginStatusVo>() {
                    @Override
                    public void onResponse(LoginStatusVo result) {
                        // A null result counts as a failed login: a toast is shown and the cycle
                        // restarts with a new code.
                        if (result == null || !result.shopInfoValid()) {
                            ToastUtils.showLongToastSafe(R.string.toast_shopinfo_error);
                            getQrCode();
                            return;
                        }
                        // Login data is written before MSG_LOGIN is sent; member_id is also stored
                        // under its own key.
                        ShareHelper.setLoginStatus(ShareHelper.getSp(ServedLoginActivity.this), result.getEntityId(),
                                result.getSessionId(), result.getMemberId(), result.getShopName());
                        ShareHelper.setStringValue(ShareHelper.getSp(ServedLoginActivity.this), "member_id",
                                result.getMemberId());
                        Message message = new Message();
                        message.what = MSG_LOGIN;
                        // Sent through the handler so doLogin runs on the UI thread.
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        getQrCode();
                        Log.e(TAG, "mCheckLoginTask 检查登录状态失败 ：" + errMsg);
                    }
                });
            } else {
                getQrCode();
            }
        }
    };

    /**
     * 收到登录 Event 后进入更新页面。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LogonEvent logonEvent) {
        // The subscription runs on the main thread and reaches the same doLogin as MSG_LOGIN.
        doLogin();
    }

    /**
     * 加锁，使其同一时间只能被执行一次。
     */
    private synchronized void doLogin() {
        // Opens the update screen with needFilterPushMsg set, the same extra the launcher sets,
        // then finishes this screen.
        Intent intent = new Intent(this, ServedUpdateActivity.class);
        intent.putExtra("needFilterPushMsg", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removing the check task stops the two-minute polling cycle; messages already queued are
        // left in place.
        mHandler.removeCallbacks(mCheckLoginTask);
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed screen in memory.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<ServedLoginActivity> mLoginActivityWeakReference;

        MyHandler(ServedLoginActivity loginActivity) {
            mLoginActivityWeakReference = new WeakReference<>(loginActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            ServedLoginActivity loginActivity = mLoginActivityWeakReference.get();
            switch (msg.what) {
                case MSG_REFRESH_QR_IMAGE:
                    String qrCode = msg.getData().getString(QR_CODE);
                    loginActivity.mLoginQrImageCreator.createImage(qrCode, loginActivity.mLoginQrImg);
                    loginActivity.mUnValidQrCodeTv.setVisibility(View.GONE);
                    break;

                case MSG_LOGIN:
                    loginActivity.doLogin();
                    break;

                case MSG_GET_QR_CODE_ERROR:
                    loginActivity.showInValidQrImage();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
