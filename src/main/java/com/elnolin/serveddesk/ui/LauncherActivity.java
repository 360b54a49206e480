/*
 * Entry screen that first asks the server whether a newer build exists, then either sends an
 * already logged-in device straight to its update screen or lets the user pick the queue or served
 * system. checkUpdate hands the server answer to CashUpdateManager with this activity as the
 * listener, and the callback the manager invokes decides the next step. Every shown path that does
 * not start a download ends in checkLogin. The prompt callbacks share mDialog and the download
 * callbacks share mProgressDialog; both are set to null on dismissal so the next use builds a
 * fresh one.
 */
package com.elnolin.serveddesk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralsalor.mobile.cashupdate.CashUpdateManager;
import com.ralsalor.mobile.cashupdate.bean.CashUpdateInfoDO;
import com.ralsalor.mobile.cashupdate.service.CashUpdateDialogService;
import com.mapleslong.mpprogresshud.MPProgressHUD;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.RequestService;
import com.elnolin.serveddesk.ui.queue.QueueLoginActivity;
import com.elnolin.serveddesk.ui.queue.QueueUpdateActivity;
import com.elnolin.serveddesk.ui.served.ServedLoginActivity;
import com.elnolin.serveddesk.ui.served.ServedUpdateActivity;

/**
 * APP 入口页面
 */
public class LauncherActivity extends BaseActivity implements CashUpdateManager.CashUpdateDialogListener {

    /**
     * TAG is also the key under which this screen is added to, and later removed from, the
     * application's activity list.
     */
    private final String TAG = "LauncherActivity";

    private LinearLayout mSelQueue;

    private LinearLayout mSelServed;

    /**
     * Read once in onCreate; toUpdateView uses it to choose between the queue and served update
     * screens.
     */
    private Platform mPlatform;

    /**
     * The update prompt currently shown, or null; only dismissUpdateDialog clears it.
     */
    private AlertDialog mDialog;

    /**
     * Download progress HUD, created lazily by mOnUpdateDialogListener and set back to null on
     * hide.
     */
    private MPProgressHUD mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_type_selecter_acitivity);
        mPlatform = ServedApplication.getInstance().getPlatform();
        // Pairs with removeActivity in onDestroy, both keyed by TAG.
        ServedApplication.getInstance().addActivity(this, TAG);
        initView();
        checkUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServedApplication.getInstance().removeActivity(TAG);
    }

    /**
     * Returns true only when it has already navigated away. A stored login is kept only when the
     * platform does not use the selector view. With isSelectView() set, the login is cleared and
     * false is returned, so a tile click continues to its login page. Example: the device is
     * logged in, isSelectView() is true and the user taps the queue tile, so the login is erased
     * and QueueLoginActivity opens.
     */
    private boolean checkLogin() {
        if (ShareHelper.isLogin(ShareHelper.getSp(this))) {
            if (ServedApplication.getInstance().getPlatform().isSelectView()) {
                ShareHelper.logout(ShareHelper.getSp(this));
                return false;
            } else {
                toUpdateView();
                return true;
            }
        }
        return false;
    }

    /**
     * The launcher finishes after starting the update screen, so Back from there does not return
     * here.
     */
    private void toUpdateView() {
        Intent intent;
        if (mPlatform.isQueue()) {
            intent = new Intent(this, QueueUpdateActivity.class);
        } else {
            intent = new Intent(this, ServedUpdateActivity.class);
        }
        intent.putExtra("needFilterPushMsg", true);
        startActivity(intent);
        finish();
    }

    /**
     * The loading HUD covers the screen until the server answers. Both callbacks move their work
     * onto the UI thread with runOnUiThread before they touch dialogs or start activities.
     */
    private void checkUpdate() {
        showLoadingDialog();
        RequestService.checkUpdate(this, new RequestCallback<CashUpdateInfoDO>() {
            @Override
            public void onResponse(final CashUpdateInfoDO result) {
                super.onResponse(result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This activity is passed both as the context and as the
                        // CashUpdateDialogListener, so the answer comes back through one of the
                        // show...Dialog methods or noUpdate.
                        CashUpdateManager.getInstance().handlerUpdate(LauncherActivity.this, result, LauncherActivity.this);
                        dismissLoadingDialog();
                    }
                });
            }

            @Override
            public void onFailure(String errMsg) {
                super.onFailure(errMsg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the update step is skipped, and the flow continues as if no
                        // update had been offered.
                        dismissLoadingDialog();
                        checkLogin();
                    }
                });
            }
        });
    }

    /**
     * Both tiles are made focusable, even in touch mode, so onKeyDown can move focus between them
     * with a D-pad.
     */
    private void initView() {
        mSelQueue = (LinearLayout) findViewById(R.id.sel_queue_layout);
        mSelServed = (LinearLayout) findViewById(R.id.sel_served_layout);
        mSelQueue.setFocusable(true);
        mSelQueue.setFocusableInTouchMode(true);
        mSelServed.setFocusable(true);
        mSelServed.setFocusableInTouchMode(true);
        mSelQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result means no navigation has happened yet, so this tile's login page
                // opens. view_type is saved as 1 for queue and 2 for served, and the launcher
                // stays below the new screen.
                if (!checkLogin()) {
                    // 进入排队机登录页面
                    ShareHelper.setIntValue(ShareHelper.getSp(LauncherActivity.this),
                            "view_type", 1);
                    Intent intent = new Intent(LauncherActivity.this, QueueLoginActivity.class);
                    startActivity(intent);
                    // Only the queue path starts the UDP message and the socket connection
                    // monitor; the served path starts neither.
                    ServedApplication.getInstance().initAndSendUdpMessage();
                    ServedApplication.getInstance().startSocketConnectionMonitor();
                }
            }
        });

        mSelServed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkLogin()) {
                    // 进入服务员呼叫系统登录页面
                    ShareHelper.setIntValue(ShareHelper.getSp(LauncherActivity.this),
                            "view_type", 2);
                    Intent intent = new Intent(LauncherActivity.this, ServedLoginActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Left always focuses the queue tile and right the served tile, whatever had focus before.
     * Every key, these two included, is still passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mSelQueue.setFocusable(true);
                mSelQueue.setFocusableInTouchMode(true);
                mSelQueue.requestFocus();
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mSelServed.setFocusable(true);
                mSelServed.setFocusableInTouchMode(true);
                mSelServed.requestFocus();
                break;

            default:

                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Offers only an update button and cannot be closed by Back or an outside touch, so this path
     * never reaches checkLogin.
     */
    @Override
    public void showForceUpdateDialog(final CashUpdateInfoDO cashUpdateInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.version_update)
                .setMessage(cashUpdateInfo.getContent())
                .setPositiveButton(R.string.update_immediately, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Download progress is reported through mOnUpdateDialogListener, and the
                        // prompt is dismissed right after the download starts.
                        CashUpdateManager.getInstance().startDialogUpdate(LauncherActivity.this,
                                cashUpdateInfo.getUrl(), mOnUpdateDialogListener);
                        dismissUpdateDialog();
                    }
                });
        mDialog = builder.show();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
    }

    /**
     * Unlike the forced prompt, cancel closes the dialog and moves on to checkLogin; confirm
     * starts the download just like the forced update.
     */
    @Override
    public void showUpdateDialog(final CashUpdateInfoDO cashUpdateInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.version_update)
                .setMessage(cashUpdateInfo.getContent())
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissUpdateDialog();
                        checkLogin();
                    }
                })
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CashUpdateManager.getInstance().startDialogUpdate(LauncherActivity.this,
                                cashUpdateInfo.getUrl(), mOnUpdateDialogListener);
                        dismissUpdateDialog();
                    }
                });
        mDialog = builder.show();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
    }

    /**
     * Same buttons and behavior as showUpdateDialog; the only difference is which callback the
     * manager picks.
     */
    @Override
    public void showNoAdviceUpdateDialog(final CashUpdateInfoDO cashUpdateInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.version_update)
                .setMessage(cashUpdateInfo.getContent())
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissUpdateDialog();
                        checkLogin();
                    }
                })
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CashUpdateManager.getInstance().startDialogUpdate(LauncherActivity.this,
                                cashUpdateInfo.getUrl(), mOnUpdateDialogListener);
                        dismissUpdateDialog();
                    }
                });
        mDialog = builder.show();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
    }

    /**
     * Setting the field to null makes repeated calls harmless and lets the next prompt store its
     * own dialog.
     */
    private void dismissUpdateDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Called when the manager has nothing to install, so the flow moves straight on to the login
     * check.
     */
    @Override
    public void noUpdate() {
        checkLogin();
    }

    public CashUpdateDialogService.OnUpdateDialogListener mOnUpdateDialogListener = new CashUpdateDialogService.OnUpdateDialogListener() {
        @Override
        public void show() {
            // Built once with the waiting label, not cancellable and with half dimming. Errors
            // thrown by show are printed and ignored.
            if (mProgressDialog == null) {
                mProgressDialog = MPProgressHUD.create(LauncherActivity.this)
                        .setLabel(getString(R.string.waiting)).setCancellable(false)
                        .setDimAmount(0.5f);
            }
            try {
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void update(int progress) {
            // update may arrive before show, so the HUD is created here too, without the waiting
            // label. Only its label changes here and it is not shown. Example: progress 42 is
            // formatted into update_downloading.
            if (mProgressDialog == null) {
                mProgressDialog = MPProgressHUD.create(LauncherActivity.this).setCancellable(false).setDimAmount(0.5f);
            }
            try {
                mProgressDialog.setLabel(String.format(getString(R.string.update_downloading), progress));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void success(Intent intent) {
            // Starts whatever intent the update service hands over on success.
            startActivity(intent);
        }

        @Override
        public void hide() {
            // Dismissal errors are printed and ignored. The field is set to null either way, so a
            // later show builds a new HUD.
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mProgressDialog = null;
            }
        }
    };
}
