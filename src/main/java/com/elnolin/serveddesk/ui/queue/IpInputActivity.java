/*
 * Screen where the server IP is typed on an on-screen keypad, checked, saved, and then used to
 * open the queue caller screen. Keypad callbacks edit a character buffer mirrored into the display
 * text. Login and confirm validate that display text before connect passes it to the socket
 * monitor and the platform settings. A switch button opens or closes the IP connection through the
 * application object behind a two-second loading overlay; closing also clears the local monitor
 * reference, which changes what connect does. The disconnected banner is set from the current
 * state on create, then kept current by TCP events.
 */
package com.elnolin.serveddesk.ui.queue;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.event.TcpConnectedEvent;
import com.elnolin.serveddesk.event.TcpDisConnectedEvent;
import com.elnolin.serveddesk.network.RequestTaskManager;
import com.elnolin.serveddesk.service.message.SocketConnectionMonitor;
import com.elnolin.serveddesk.ui.BaseActivity;
import com.elnolin.serveddesk.utils.NetWorkUtils;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.utils.ToastUtils;
import com.elnolin.serveddesk.widget.IpNumberInputView;
import com.elnolin.serveddesk.widget.MessageBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IpInputActivity extends BaseActivity implements IpNumberInputView.IpNumberInputListener {

    private IpNumberInputView mIpNumberInputView;
    /**
     * Characters entered so far, seeded with the saved server IP and kept in step with mTvIpShow,
     * which shows a hint instead whenever the buffer is empty.
     */
    private StringBuffer mIpStringBuffer;
    private TextView mTvIpShow;
    private TextView mTvLogin;
    private TextView mTvIpSwitch;
    private Platform mPlatform;
    private LinearLayout ipInputBack;
    private LinearLayout mConnectStatusView;
    /**
     * Taken from the application on create and again after the connection is opened, and set to
     * null after it is closed. connect only stores the IP while this is non-null.
     */
    private SocketConnectionMonitor mSocketConnectionMonitor;
    private FrameLayout mContainer;
    private MessageBox mIpAlertBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_input);
        mPlatform = ServedApplication.getInstance().getPlatform();
        mSocketConnectionMonitor = ServedApplication.getInstance().getSocketMonitor();
        intiView();
        // Must follow intiView, because it writes into mTvIpShow.
        initIp();
        checkSocketConnectStatus();
        // Subscribes to the TCP events handled below; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void checkSocketConnectStatus() {
        if (isSocketConnected()) {
            hideDisConnectView();
        } else {
            showDisConnectView();
        }
    }

    /**
     * 判断socket是否已经连上，且当前网络处于活跃状态
     *
     * @return
     */
    private boolean isSocketConnected() {
        return ServedApplication.getInstance().isSocketConnect() && NetWorkUtils.isNetworkActive(this);
    }

    private void initIp() {
        mIpStringBuffer = new StringBuffer();
        // With no saved IP the buffer stays empty and the display keeps the text from the layout.
        if (!TextUtils.isEmpty(mPlatform.getServerIp())) {
            mIpStringBuffer.append(mPlatform.getServerIp());
            mTvIpShow.setText(mPlatform.getServerIp());
        }
    }

    private void intiView() {
        mIpNumberInputView = (IpNumberInputView) findViewById(R.id.ip_input_view);
        mTvIpShow = (TextView) findViewById(R.id.tv_ip_input);
        mTvLogin = (TextView) findViewById(R.id.tv_ip_login);
        mTvIpSwitch = (TextView) findViewById(R.id.tv_ip_switch);
        ipInputBack = (LinearLayout) findViewById(R.id.ip_input_back);
        mConnectStatusView = (LinearLayout) findViewById(R.id.connect_status_view);
        mContainer = (FrameLayout) findViewById(R.id.fl_ip_input);
        mIpAlertBox = new MessageBox(LayoutInflater.from(IpInputActivity.this), mContainer, ServedApplication.getInstance())
                .init(getString(R.string.alert), getString(R.string.ip_disconnect_alert))
                .setConfirmButtonEvent(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The disconnect runs as a queued task, so the UI steps below do not wait
                        // for it.
                        RequestTaskManager.getInstance().addTask(new Runnable() {
                            @Override
                            public void run() {
                                ServedApplication.getInstance().disconnectIP();
                            }
                        });
                        // With the monitor gone, connect no longer saves the IP and instead
                        // depends on the switch state.
                        mSocketConnectionMonitor = null;
                        mIpAlertBox.hide();
                        showLoadingDialog();
                        // After a fixed two seconds the overlay is hidden and the button
                        // relabelled, whether or not the disconnect task has finished.
                        mTvIpSwitch.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                mTvIpSwitch.setText(R.string.click_open_ip_connection);
                            }
                        }, 2000);
                    }
                });
        ((TextView)findViewById(R.id.tv_version_name)).setText(String.format(getString(R.string.version_format), ServedApplication.getInstance().getVersionName()));
        // The button label offers the opposite of the current switch state.
        if(ServedApplication.getInstance().isIPSwitchOpen()) {
            mTvIpSwitch.setText(R.string.click_disconnect_ip);
        } else {
            mTvIpSwitch.setText(R.string.click_open_ip_connection);
        }
        setListeners();
    }

    private void setListeners() {
        mIpNumberInputView.setIpNumberInputListener(this);
        ipInputBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkIpValidAndConnect();
            }
        });
        mTvIpSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the switch is closed it is opened, and after two seconds the monitor is
                // fetched again so connect can store the IP. When it is open, a confirmation box
                // is shown first.
                if(!ServedApplication.getInstance().isIPSwitchOpen()) {
                    showLoadingDialog();
                    ServedApplication.getInstance().openIPConnection();
                    mTvIpSwitch.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            mSocketConnectionMonitor = ServedApplication.getInstance().getSocketMonitor();
                            mTvIpSwitch.setText(R.string.click_disconnect_ip);
                        }
                    }, 2000);
                } else {
                    showDisconnectAlertDialog();
                }
            }
        });
    }

    private void showDisconnectAlertDialog() {
        mIpAlertBox.show();
    }

    private void hideDisConnectView() {
        mConnectStatusView.setVisibility(View.INVISIBLE);
    }

    private void showDisConnectView() {
        mConnectStatusView.setVisibility(View.VISIBLE);
    }

    private void checkIpValidAndConnect() {
        // Validation reads the displayed text, not the buffer; once delete or clear empties the
        // buffer, that text is the hint string.
        String ip = mTvIpShow.getText().toString().trim();
        // A validation failure throws with a localized message that is shown as a long toast, so
        // connect runs only after both checks pass.
        try {
            checkIpValid(ip);
            connect(ip);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(IpInputActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void checkIpValid(String ip) throws Exception {
        // Blank text and text that StringUtils does not accept as an IP produce different
        // messages.
        if (StringUtils.isBlank(ip)) {
            throw new Exception(getString(R.string.ip_empty_error));
        } else if (!StringUtils.isIp(ip)) {
            throw new Exception(getString(R.string.invalid_ip));
        }
    }

    private void connect(final String ip){
       // With a monitor, the IP goes to the live monitor, to shared preferences under
       // socket_server_ip, and to the platform object. Without one, the method stops with a toast
       // only when the switch is closed; with the switch open it goes on without saving the IP.
       if (mSocketConnectionMonitor != null) {
           mSocketConnectionMonitor.setServerIp(ip);
           ShareHelper.setStringValue(mPlatform.getSp(), "socket_server_ip", ip);
           mPlatform.setServerIp(ip);
       } else {
           if(!ServedApplication.getInstance().isIPSwitchOpen()) {
               ToastUtils.showLongToastSafe(R.string.ip_switch_off);
               return;
           }
       }
       // The queue screen is asked to filter push messages, and this screen finishes so Back does
       // not return to it.
       Intent intent = new Intent(this, QueueCallerActivity.class);
       intent.putExtra("needFilterPushMsg", true);
       startActivity(intent);
       finish();
    }

    private void addIpNumber(String number) {
        // Appends one keypad value with no length or format check; for example, buffer 192.168.1
        // plus 0 displays 192.168.10.
        String showString = mIpStringBuffer.append(number).toString();
        mTvIpShow.setText(showString);
    }

    private void deleteIpNumber() {
        if (mIpStringBuffer.length() > 0) {
            // Removes the last character; if that empties the buffer, the hint text is shown
            // instead of a blank field.
            String showString = mIpStringBuffer.deleteCharAt(mIpStringBuffer.length() - 1).toString();
            if (TextUtils.isEmpty(showString)) {
                mTvIpShow.setText(getString(R.string.default_ip_hint));
            } else {
                mTvIpShow.setText(showString);
            }
        }
    }

    private void clearIpNumber() {
        // Does nothing on an empty buffer, so the display is left as it is.
        if (mIpStringBuffer.length() > 0) {
            mIpStringBuffer.delete(0, mIpStringBuffer.length());
            mTvIpShow.setText(getString(R.string.default_ip_hint));
        }
    }

    @Override
    public void onNumberClick(String number) {
        addIpNumber(number);
    }

    @Override
    public void onDeleteClick() {
        deleteIpNumber();
    }

    @Override
    public void onClearClick() {
        clearIpNumber();
    }

    @Override
    public void onConfirmClick() {
       checkIpValidAndConnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode lets both handlers change view visibility directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTcpConnectedEvent(TcpConnectedEvent event) {
        hideDisConnectView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTcpDisConnectedEvent(TcpDisConnectedEvent event) {
        showDisConnectView();
    }

}
