/*
 * Compares the installed app's version with remote values and shows update prompts, then hands the
 * download to the dialog-based or notification-based download service. handlerUpdate picks a
 * prompt from the property code of a CashUpdateInfoDO and sends it to the caller's
 * CashUpdateDialogListener, or to a built-in listener whose dialogs start the dialog download when
 * confirmed. The single shared instance keeps the prompt dialog now on screen in mDialog. The
 * built-in listener sets it on show and clears it on dismiss. stopUpdate ends both kinds of
 * download.
 */
package com.ralsalor.mobile.cashupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralsalor.mobile.cashupdate.bean.CashUpdateInfoDO;
import com.ralsalor.mobile.cashupdate.service.CashUpdateDialogService;
import com.ralsalor.mobile.cashupdate.service.CashUpdateNotificationService;

/**
 * 应用外部自动更新的管理类，实现了版本更新中对话框提醒和下载apk逻辑
 */
public class CashUpdateManager {

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static CashUpdateManager mInstance;
    /**
     * Prompt dialog shown by the built-in listener, or null when none is showing; a later prompt
     * overwrites the reference.
     */
    AlertDialog mDialog;

    /**
     * The outer check skips locking once the instance exists; the inner check under the class lock
     * keeps two racing threads from each constructing one.
     */
    public static CashUpdateManager getInstance() {
        if (mInstance == null) {
            synchronized (CashUpdateManager.class) {
                if (mInstance == null) {
                    mInstance = new CashUpdateManager();
                }
            }

        }
        return mInstance;
    }

    //检查版本名称
    public boolean checkVersionName(Context context, String targetName) {
        // Comes back as an empty string when the package lookup fails.
        String localAppVersionName = getLocalAppVersionName(context);
        //为空代表可以直接更新，不用校验
        if (TextUtils.isEmpty(targetName)) {
            return true;
        }
        // This is an exact equality test, not an ordering: local "1.2.0" with target "1.2.0" gives
        // true, target "1.3.0" gives false, and an empty local name gives false.
        return !localAppVersionName.isEmpty() && targetName.equals(localAppVersionName);
    }

    //检查版本号
    public boolean checkVersionCode(Context context, int remoteVersionCode) {
        // This is 0 when the lookup fails, so any positive remote code then counts as newer.
        int localVersionCode = getLocalAppVersionCode(context);
        // Strictly less-than, so equal codes mean no update; for example local 12 and remote 13
        // give true.
        return localVersionCode < remoteVersionCode;
    }

    //得到本地版本名称
    private String getLocalAppVersionName(Context context) {
        // 获取packagemanager的实例
        try {
            PackageManager packageManager = context.getPackageManager();
            // getPackageName()是当前应用的包名
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only after NameNotFoundException.
        return "";
    }

    //获取本地的版本号
    private int getLocalAppVersionCode(Context context) {
        // Kept as the result when the lookup throws.
        int versionCode = 0;
        // 获取packagemanager的实例
        PackageManager packageManager = null;
        try {
            packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 启动后台下载(通过Notification)
     *
     * @param context         上下文
     * @param fileUploadUrl   对应更新文件的下载地址
     * @param isAutoInstall   是否在下载完毕后自动安装新版本
     * @param notifyImageRes  下载进度Notification中的图标资源
     * @param notifyStringRes 下载进度Notification中的文字提示
     */
    public void startNotificationUpdate(Context context, String fileUploadUrl, boolean isAutoInstall, int notifyImageRes, int notifyStringRes) {
        // All arguments pass through unchanged to the notification service.
        CashUpdateNotificationService.startDownload(context, fileUploadUrl, isAutoInstall, notifyImageRes, notifyStringRes);
    }

    /**
     * 启动后台下载(通过对话框形式，实现了默认的UI逻辑，外部如果需要自己定义和修改提醒UI则参考这个类的内容)
     *
     * @param activity //context
     * @param url      下载apk地址
     * @param listener 下载进度的监听器
     */
    public void startDialogUpdate(Activity activity, String url, CashUpdateDialogService.OnUpdateDialogListener listener) {
        // With a caller listener, show, update, success and hide go to that listener instead of
        // the built-in progress dialog.
        CashUpdateDialogService.startDownload(activity, url, listener);

    }

    public void startDialogUpdate(final Activity activity, String url) {
        // Uses the built-in progress dialog and launches the install screen from this activity.
        CashUpdateDialogService.startDownload(activity, url);
    }

    /**
     * 停止后台下载(系统提供UI和非提供UI实现)
     *
     * @param context
     */
    public void stopUpdate(Context context) {

        // Both services are stopped because a caller may not track which one it started; the
        // dialog service also hides its progress UI.
        CashUpdateNotificationService.stopDownload(context);
        CashUpdateDialogService.stopDownload();
    }

    // 版本异步获取结果处理，如果自己有此逻辑实现，则不用调用
    public void handlerUpdate(Activity activity, @NonNull CashUpdateInfoDO cuido, CashUpdateDialogListener listener) {
        // Returns the caller's listener unchanged when it is non-null.
        CashUpdateDialogListener cashUpdateDialogListener = loadDefaultListener(activity, cuido, listener);
        // Codes map as 1 forced, 2 optional, 3 no-advice, 4 already current; any other value shows
        // nothing. For example, property 2 opens a dialog with cancel and confirm.
        switch (cuido.getProperty()) {
            case 1://强制
                cashUpdateDialogListener.showForceUpdateDialog(cuido);
                break;
            case 2:
                cashUpdateDialogListener.showUpdateDialog(cuido);
                break;
            case 3:
                cashUpdateDialogListener.showNoAdviceUpdateDialog(cuido);
                break;
            case 4:
                cashUpdateDialogListener.noUpdate();
                break;
            default:
                break;
        }
    }

    @NonNull
    private CashUpdateDialogListener loadDefaultListener(Activity activity, @NonNull CashUpdateInfoDO cuido, CashUpdateDialogListener listener) {
        // The built-in listener captures the activity, so its dialogs and toast belong to that
        // activity.
        return listener == null ? new CashUpdateDialogListener() {
            @Override
            public void showForceUpdateDialog(final CashUpdateInfoDO cashUpdateInfoDO) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                        .setTitle("")
                        .setMessage(cashUpdateInfoDO.getContent())
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The download starts before this prompt closes; its progress
                                // dialog is a separate one held by CashUpdateDialogService.
                                startDialogUpdate(activity, cashUpdateInfoDO.getUrl());
                                dismissUpdateDialog();
                            }
                        });
                mDialog = dialog.show();
                // Touching outside or pressing back cannot close the forced prompt, so confirming
                // is the only way out.
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);

            }

            @Override
            public void showNoAdviceUpdateDialog(CashUpdateInfoDO cuido) {

            }

            @Override
            public void showUpdateDialog(final CashUpdateInfoDO cashUpdateInfoDO) {
                // Optional prompt: cancel only dismisses, confirm downloads.
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                        .setTitle("")
                        .setMessage(cashUpdateInfoDO.getContent())
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissUpdateDialog();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startDialogUpdate(activity, cashUpdateInfoDO.getUrl());
                                dismissUpdateDialog();
                            }
                        });
                // Unlike the forced prompt, the default cancel settings are left as they are here.
                mDialog = dialog.show();
            }

            @Override
            public void noUpdate() {
                Toast.makeText(activity, "当前已经是最新的版本", Toast.LENGTH_SHORT).show();
            }

            // Clears the shared field so a second call does nothing.
            private void dismissUpdateDialog() {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }

        } : listener;
    }

    /**
     * Caller implementations replace the built-in prompts entirely, one method per property code.
     */
    public interface CashUpdateDialogListener {
        void showForceUpdateDialog(CashUpdateInfoDO cuido);

        void showUpdateDialog(CashUpdateInfoDO cuido);

        void showNoAdviceUpdateDialog(CashUpdateInfoDO cuido);

        void noUpdate();
    }
}
