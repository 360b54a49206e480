/*
 * Runs the login screen, which offers two ways in: a server-issued QR code, or a server IP typed
 * on a nine-key pad. In the QR path, getQrCode fetches a code id and schedules mCheckLoginTask two
 * minutes later. A status response, or a LogonEvent, leads to doLogin, which loads the shop list
 * and either logs in directly or hands off to shop selection. In the IP path, connect stores the
 * IP, shows the loading dialog and arms a 15-second timeout, while bus events for socket
 * connection and pushed login status finish the job. mLoginLock stops a second shop-list request
 * while one login is in progress.
 */
package com.elnolin.serveddesk.ui.queue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.event.LogonEvent;
import com.elnolin.serveddesk.event.NotifyLoginStatusEvent;
import com.elnolin.serveddesk.event.ReConnectMqttEvent;
import com.elnolin.serveddesk.event.TcpConnectedEvent;
import com.elnolin.serveddesk.event.TcpDisConnectedEvent;
import com.elnolin.serveddesk.model.LoginStatusVo;
import com.elnolin.serveddesk.model.QrCodeResultVo;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.RequestService;
import com.elnolin.serveddesk.service.message.SocketConnectionMonitor;
import com.elnolin.serveddesk.ui.BaseActivity;
import com.elnolin.serveddesk.utils.FlashIntentUtils;
import com.elnolin.serveddesk.utils.LoginQrImageCreator;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.utils.ToastUtils;
import com.elnolin.serveddesk.widget.IpNumberInputForNineView;
import com.elnolin.serveddesk.widget.MessageBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 排队登录界面
 */
public class QueueLoginActivity extends BaseActivity implements IpNumberInputForNineView.IpNumberInputForNineListener {

    private static final String TAG = "QueueLoginActivity";
    private static final int MSG_GET_QR_CODE_ERROR = 0;
    private static final int MSG_REFRESH_QR_IMAGE = 1;
    private static final int MSG_LOGIN = 2;
    /**
     * 2 * 60 * 1000 = 120000 ms, the wait between each QR request made through getQrCode and its
     * login-status check.
     */
    private static final long DELAY_MILLIS = 2 * 60 * 1000;
    private static final String QR_CODE = "qr_code";
    /**
     * 15 * 1000 = 15000 ms after an IP login starts before mIpLoginTimeoutTask may show an error.
     */
    private static final int LOGIN_DIALOG_DELAY = 15 * 1000;
    private MyHandler mHandler;
    private ImageView mLoginQrImg;
    private LoginQrImageCreator mLoginQrImageCreator;
    /**
     * Holds the newest code id from a successful QR response and stays null until the first one;
     * mCheckLoginTask and doLogin both read it.
     */
    private String mCurrentQrCode;
    private FrameLayout mFlContainerLogin;
    private IpNumberInputForNineView mIpNumberInputForNineView;
    private TextView mTvLogin;
    private TextView mTvIpShow;
    private TextView mUnValidQrCodeTv;
    /**
     * Holds the digits typed on the pad, seeded with the saved server IP; checkIpValidAndConnect
     * reads the displayed text rather than this buffer, but the two hold the same content.
     */
    private StringBuffer mIpStringBuffer;
    private Button btnLanguageSwitch;
    /**
     * Set when doLogin starts a shop-list request and cleared on every failure path; it stays set
     * when the flow moves to another screen.
     */
    private boolean mLoginLock;
    private MessageBox mMessageBox;
    private Platform mPlatform;
    private SocketConnectionMonitor mSocketConnectionMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_for_queue);
        ServedApplication.getInstance().openIPConnection();
        mPlatform = ServedApplication.getInstance().getPlatform();
        ServedApplication.getInstance().registMes();
        mSocketConnectionMonitor = ServedApplication.getInstance().getSocketMonitor();
        mLoginQrImageCreator = new LoginQrImageCreator();
        // Must exist before getQrCode below, because that posts the status check and every QR
        // result to this handler.
        mHandler = new MyHandler(this);
        initMainView();
        getQrCode();

        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new ReConnectMqttEvent());
    }

    private void initMainView() {
        mFlContainerLogin = (FrameLayout) findViewById(R.id.container_login);
        mIpNumberInputForNineView = (IpNumberInputForNineView) findViewById(R.id.ip_input_view);
        mTvIpShow = (TextView) findViewById(R.id.tv_ip_input);
        mTvLogin = (TextView) findViewById(R.id.tv_ip_login);
        initIp();
        setListeners();
        mLoginQrImg = (ImageView) findViewById(R.id.image_login_qr);
        mUnValidQrCodeTv = (TextView) findViewById(R.id.tv_unavailable_qrcode);
        btnLanguageSwitch = (Button) findViewById(R.id.tv_language_switch);
        TextView versionName = (TextView) findViewById(R.id.tv_version_name);
        TextView appName = (TextView) findViewById(R.id.tv_app_name);
        versionName.setText(String.format(getString(R.string.version_format), ServedApplication.getInstance().getVersionName()));
        appName.setText(getString(R.string.app_name_call));
        // Tapping the image only requests a new code; unlike getQrCode, it schedules no extra
        // status check.
        mLoginQrImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestQrCode();
            }
        });
        btnLanguageSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QueueLoginActivity.this, LanguageSwitchActivity.class);
                startActivity(intent);
            }
        });
    }

    // 初始化IP地址后显示提示
    private void initIp() {
        mIpStringBuffer = new StringBuffer();
        // Prefills both the buffer and the display, so typing continues from the stored address
        // instead of starting empty.
        if (!TextUtils.isEmpty(mPlatform.getServerIp())) {
            mIpStringBuffer.append(mPlatform.getServerIp());
            mTvIpShow.setText(mPlatform.getServerIp());
        }
    }

    @Override
    public void onNumberClick(String number) {
        // Digits are appended with no checks, and the format is validated only on the login tap;
        // for example, "192.168.1" followed by "0" becomes "192.168.10".
        mIpStringBuffer.append(number);
        String text = mIpStringBuffer.toString();
        mTvIpShow.setText(text);
    }

    @Override
    public void onDeleteClick() {
        // Does nothing on an empty buffer; otherwise it drops only the last character.
        if (mIpStringBuffer.length() > 0) {
            mIpStringBuffer.deleteCharAt(mIpStringBuffer.length() - 1);
            String text = mIpStringBuffer.toString();
            if (TextUtils.isEmpty(text)) {
                mTvIpShow.setText("");
            } else {
                mTvIpShow.setText(text);
            }
        }
    }

    /**
     * 异常的二维码图标
     */
    private void showInValidQrImage() {
        // The placeholder stays up until a later MSG_REFRESH_QR_IMAGE draws a code and hides the
        // label again.
        mLoginQrImg.setImageResource(R.drawable.bg_qr_default);
        mUnValidQrCodeTv.setVisibility(View.VISIBLE);
    }

    private void setListeners() {
        mIpNumberInputForNineView.setIpNumberInputForNineListener(this);
        mTvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkIpValidAndConnect();
            }
        });
    }

    /**
     * 获取轮询二维码
     */
    private void getQrCode() {
        // Every caller that restarts the QR flow comes here, so each call schedules a fresh status
        // check 120000 ms later in addition to the request.
        requestQrCode();
        mHandler.postDelayed(mCheckLoginTask, DELAY_MILLIS);
    }

    private void requestQrCode() {
        showLoadingDialog();
        RequestService.getQrCode(this, new RequestCallback<QrCodeResultVo>() {
            @Override
            public void onResponse(QrCodeResultVo result) {
                // Stored before the image message is sent, so a status check that runs early
                // already uses the newest code.
                String qrCode = result.getCodeId();
                mCurrentQrCode = qrCode;
                Bundle data = new Bundle();
                data.putString(QR_CODE, qrCode);
                // The code travels to MyHandler in a Bundle under QR_CODE, and drawing the image
                // and hiding the label happen there.
                Message msg = new Message();
                msg.what = QueueLoginActivity.MSG_REFRESH_QR_IMAGE;
                msg.setData(data);
                mHandler.sendMessage(msg);
                dismissLoadingDialog();
            }

            @Override
            public void onFailure(String errMsg) {
                // MSG_GET_QR_CODE_ERROR makes MyHandler show the placeholder image; the toast
                // appends the server text to the get_qr_fail string.
                Message msg = new Message();
                msg.what = MSG_GET_QR_CODE_ERROR;
                mHandler.sendMessage(msg);
                ToastUtils.showLongToastSafe(getString(R.string.get_qr_fail) + errMsg);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Runs once per post. With no code yet, it restarts getQrCode, which makes a new request and a
     * new check in two minutes. With a code, it asks the server, and any response, whatever it
     * contains, sends MSG_LOGIN so doLogin runs; a failure restarts the QR flow.
     */
    private Runnable mCheckLoginTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentQrCode != null) {
                RequestService.checkLoginStatus(mCurrentQrCode, new RequestCallback<LoginStatusVo>() {
                    @Override
                    public void onResponse(LoginStatusVo result) {
                        Message msg = new Message();
                        msg.what = MSG_LOGIN;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        // 检查登录失败我们重新获取二维码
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
     * A pushed LogonEvent starts the same doLogin as the polling path, and mLoginLock keeps only
     * the first to arrive.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LogonEvent event) {
        doLogin();
    }

    /**
     * 加锁防止重复登录
     */
    private synchronized void doLogin() {
        // The loading dialog is dismissed even when the lock turns the call away.
        if (isDialogShowing()) {
            dismissLoadingDialog();
        }
        if (mLoginLock) {
            return;
        }
        mLoginLock = true;
        RequestService.getShopList(mCurrentQrCode, new RequestCallback<List<LoginStatusVo>>() {

            @Override
            public void onResponse(List<LoginStatusVo> shops) {
                // Exactly one shop logs in directly with its entity and member id. More than one
                // opens SelectShopActivity and finishes this screen. A null or empty list unlocks,
                // shows a toast and restarts the QR flow. The lock stays set in the first two
                // cases; for a single shop, only LoginWithEntityId's failure clears it.
                if (shops != null && shops.size() == 1) {
                    LoginWithEntityId(shops.get(0).getEntityId(), shops.get(0).getMemberId());
                } else if (shops != null && shops.size() > 1) {
                    // Only entityId, roleName, shopName, memberId and shopPicture are copied into
                    // the list handed over through FlashIntentUtils.
                    List<LoginStatusVo> newList = new ArrayList<>();
                    for (LoginStatusVo e : shops) {
                        LoginStatusVo shop = new LoginStatusVo();
                        shop.setEntityId(e.getEntityId());
                        shop.setRoleName(e.getRoleName());
                        shop.setShopName(e.getShopName());
                        shop.setMemberId(e.getMemberId());
                        shop.setShopPicture(e.getShopPicture());
                        newList.add(shop);
                    }
                    FlashIntentUtils.getInstance().putExtra(newList);
                    Intent intent = new Intent(QueueLoginActivity.this, SelectShopActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    mLoginLock = false;
                    Toast.makeText(QueueLoginActivity.this, R.string.toast_shopinfo_error,
                            Toast.LENGTH_LONG).show();
                    getQrCode();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                // Unlocks before restarting the QR flow, so the next status response or LogonEvent
                // can try again.
                mLoginLock = false;
                getQrCode();
                Log.e(TAG, "mCheckLoginTask 检查登录状态失败 ：" + errMsg);
            }
        });
    }

    /**
     * On success it saves entity id, token, member id and shop name from the server reply, then
     * opens QueueUpdateActivity with needFilterPushMsg set to true and finishes. On failure it
     * releases mLoginLock, restarts the QR flow and shows the reason.
     */
    private void LoginWithEntityId(final String entityId, final String memberId) {
        showLoadingDialog();
        RequestService.loginWithEntityId(entityId, memberId, new RequestCallback<LoginStatusVo>() {
            @Override
            public void onResponse(LoginStatusVo result) {
                dismissLoadingDialog();

                //登录信息保存
                ShareHelper.setLoginStatus(
                        ShareHelper.getSp(QueueLoginActivity.this),
                        result.getEntityId(),
                        result.getToken(),
                        result.getMemberId(),
                        result.getShopName()
                );

                Intent intent = new Intent(QueueLoginActivity.this, QueueUpdateActivity.class);
                intent.putExtra("needFilterPushMsg", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String errMsg) {
                mLoginLock = false;
                getQrCode();
                ToastUtils.showLongToastSafe(getString(R.string.login_fail) + errMsg);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * 根据推送的登录信息请求 session 并登录
     */
    private void getLoginStatus(final String entity, final String sessionId, final String shopName, final String memberId) {
        // The pushed values are saved before the request. On success they are saved again with the
        // session id the server returned in place of the pushed one. This path neither checks nor
        // sets mLoginLock.
        ShareHelper.setLoginStatus(
                ShareHelper.getSp(this),
                entity,
                sessionId,
                memberId,
                shopName
        );
        RequestService.getLoginStatus(entity, sessionId, new RequestCallback<String>() {
            @Override
            public void onResponse(String sessionId) {
                dismissLoadingDialog();

                //登录信息保存
                ShareHelper.setLoginStatus(
                        ShareHelper.getSp(QueueLoginActivity.this),
                        entity,
                        sessionId,
                        memberId,
                        shopName
                );

                Intent intent = new Intent(QueueLoginActivity.this, QueueUpdateActivity.class);
                intent.putExtra("needFilterPushMsg", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String errMsg) {
                Log.e(TAG, "登录请求session_id ：" + errMsg);
                dismissLoadingDialog();
                ToastUtils.showLongToastSafe(errMsg);
                // On failure only the entity id is removed from preferences; the other saved
                // fields stay.
                ShareHelper.removeEntityId(ShareHelper.getSp(QueueLoginActivity.this));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTcpConnectedEvent(TcpConnectedEvent event) {
        // Once the socket connects, it asks the monitor for the login status; a missing monitor
        // skips this.
        if (mSocketConnectionMonitor != null) {
            mSocketConnectionMonitor.getLoginStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTcpDisConnectedEvent(TcpDisConnectedEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyLoginStatusEvent(NotifyLoginStatusEvent event) {
        // An empty entity id dismisses the dialog and shows the no-entity alert; any other value
        // continues to getLoginStatus. Once the dialog is gone, the pending mIpLoginTimeoutTask
        // finds nothing showing and does nothing.
        if (StringUtils.isEmpty(event.getEntityId())) {
            dismissLoadingDialog();
            mMessageBox = new MessageBox(LayoutInflater.from(this), mFlContainerLogin,
                    ServedApplication.getInstance(), 1)
                    .init(getString(R.string.alert), getString(R.string.ip_login_no_entity_id));
            if (mMessageBox != null && !mMessageBox.isShow()) {
                mMessageBox.show();
            }
        } else {
            getLoginStatus(event.getEntityId(), event.getSessionId(), event.getShopName(), event.getMemberId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServedApplication.getInstance().unRegistMes();
        EventBus.getDefault().unregister(this);
        // Removing both runnables keeps a status check or timeout alert from running after the
        // screen is destroyed.
        mHandler.removeCallbacks(mCheckLoginTask);
        mHandler.removeCallbacks(mIpLoginTimeoutTask);
    }

    /**
     * Acts only while a loading dialog is still showing 15000 ms after connect, including one
     * opened by a QR request. Without a socket connection it shows ip_login_err. With one, a
     * stored version code below 3300 picks ip_login_timeout and any other value picks
     * ip_login_fail; for example, a connected socket with code 3200 gives ip_login_timeout.
     */
    private Runnable mIpLoginTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (isDialogShowing()) {
                dismissLoadingDialog();
                String err;
                if (!mSocketConnectionMonitor.isConnected()) {
                    err = getString(R.string.ip_login_err);
                } else {
                    if (mPlatform.getFireQueueVersionCode() < 3300) {
                        err = getString(R.string.ip_login_timeout);
                    } else {
                        err = getString(R.string.ip_login_fail);
                    }

                }
                mMessageBox = new MessageBox(LayoutInflater.from(QueueLoginActivity.this),
                        mFlContainerLogin, ServedApplication.getInstance(), 1)
                        .init(getString(R.string.alert), err);
                if (mMessageBox != null && !mMessageBox.isShow()) {
                    mMessageBox.show();
                }
            }
        }
    };

    private void checkIpValidAndConnect() {
        String ip = mTvIpShow.getText().toString().trim();
        try {
            checkIpValid(ip);
            connect(ip);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A blank input gives ip_not_null, checked first; anything StringUtils.isIp rejects gives the
     * format message.
     */
    private void checkIpValid(String validIp) throws Exception {
        if (StringUtils.isBlank(validIp)) {
            throw new Exception(getString(R.string.ip_not_null));
        }
        if (!StringUtils.isIp(validIp)) {
            throw new Exception(getString(R.string.ip_format_is_not_correct));
        }
    }

    private void connect(String validIp) {
        // Without a socket monitor, the tap has no effect: no save, no dialog and no timeout.
        if (mSocketConnectionMonitor != null) {
            // The IP goes to the monitor, to preferences under "socket_server_ip" and to the
            // platform before the dialog and timeout start.
            mSocketConnectionMonitor.setServerIp(validIp);
            ShareHelper.setStringValue(mPlatform.getSp(), "socket_server_ip", validIp);
            mPlatform.setServerIp(validIp);
            showLoadingDialog();
            mHandler.postDelayed(mIpLoginTimeoutTask, LOGIN_DIALOG_DELAY);
        }
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep it alive; once it has been
     * collected, messages are dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<QueueLoginActivity> mLoginActivityWeakReference;

        MyHandler(QueueLoginActivity loginActivity) {
            mLoginActivityWeakReference = new WeakReference<>(loginActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            QueueLoginActivity loginActivity = mLoginActivityWeakReference.get();
            if (loginActivity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_QR_CODE_ERROR:
                    loginActivity.showInValidQrImage();
                    break;
                case MSG_REFRESH_QR_IMAGE:
                    // Draws the received code into the image view and hides the unavailable label
                    // that an earlier failure may have shown.
                    String qrCode = msg.getData().getString(QR_CODE);
                    loginActivity.mLoginQrImageCreator.createImage(qrCode, loginActivity.mLoginQrImg);
                    loginActivity.mUnValidQrCodeTv.setVisibility(View.GONE);
                    break;
                case MSG_LOGIN:
                    // MSG_LOGIN reaches doLogin through this handler, after the polling task's
                    // status response.
                    loginActivity.doLogin();
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
