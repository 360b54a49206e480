/*
 * Started service that runs one update download at a time and mirrors its progress in a single
 * notification. startDownload packs the url, install mode, icon and title into extras.
 * onStartCommand reads them, builds the notification and passes a listener to
 * CashUpdateDialogService.startDownload. The listener's callbacks drive the notification: show and
 * update post progress; hide clears the flag, removes the notification and stops the service;
 * success then either opens the installer or reposts a tappable finished notification.
 * stopDownload destroys the service, and onDestroy cancels a download that is still running.
 */
package com.ralsalor.mobile.cashupdate.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Downloads the update apk in the background and shows the progress in a notification. The
 * download itself is the one of {@link CashUpdateDialogService}.
 */
public class CashUpdateNotificationService extends Service {

    private static final String EXTRA_URL = "fileUrl";
    private static final String EXTRA_AUTO_INSTALL = "isAutoInstall";
    private static final String EXTRA_ICON = "notifyImageRes";
    private static final String EXTRA_TEXT = "notifyStringRes";
    private static final int NOTIFY_ID = 0x6e01;

    /**
     * Set just before the download starts and cleared only in hide; it makes later starts no-ops
     * and tells onDestroy whether to cancel.
     */
    private boolean downloading;

    /**
     * @param isAutoInstall   open the installer when done; otherwise tapping the notification does
     * @param notifyImageRes  small icon of the notification
     * @param notifyStringRes title of the notification
     */
    public static void startDownload(Context context, String fileUrl, boolean isAutoInstall, int notifyImageRes, int notifyStringRes) {
        Intent intent = new Intent(context, CashUpdateNotificationService.class);
        intent.putExtra(EXTRA_URL, fileUrl);
        intent.putExtra(EXTRA_AUTO_INSTALL, isAutoInstall);
        intent.putExtra(EXTRA_ICON, notifyImageRes);
        intent.putExtra(EXTRA_TEXT, notifyStringRes);
        context.startService(intent);
    }

    public static void stopDownload(Context context) {
        context.stopService(new Intent(context, CashUpdateNotificationService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a start while a download runs, is ignored, so the first url and
        // settings stay in effect.
        if (intent == null || downloading) {
            return START_NOT_STICKY;
        }
        // Auto install is the default when the extra is absent.
        final boolean autoInstall = intent.getBooleanExtra(EXTRA_AUTO_INSTALL, true);
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Both extras must hold valid resource ids, and startDownload always sets them.
        // setOnlyAlertOnce keeps the frequent progress notifies from alerting again.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(intent.getIntExtra(EXTRA_ICON, 0))
                .setContentTitle(getString(intent.getIntExtra(EXTRA_TEXT, 0)))
                .setOnlyAlertOnce(true);
        downloading = true;
        CashUpdateDialogService.startDownload(this, intent.getStringExtra(EXTRA_URL), new CashUpdateDialogService.OnUpdateDialogListener() {
            @Override
            public void show() {
                // Posts the notification at 0% as soon as the download begins showing.
                update(0);
            }

            @Override
            public void update(int progress) {
                // Progress is on a 0–100 scale; 42 draws the bar at 42 of 100 with the text "42%".
                // Ongoing keeps the user from swiping it away.
                builder.setOngoing(true).setProgress(100, progress, false).setContentText(progress + "%");
                manager.notify(NOTIFY_ID, builder.build());
            }

            @Override
            public void success(Intent intent) {
                // With auto install the installer opens directly, and the notification stays
                // removed by hide.
                if (autoInstall) {
                    startActivity(intent);
                } else {
                    // Progress(0, 0, false) removes the bar. The PendingIntent wraps the received
                    // intent so a tap opens it, and auto-cancel then dismisses the notification.
                    // Because hide has already run, this posts a fresh notification under the same
                    // id after the service has stopped itself.
                    builder.setOngoing(false).setProgress(0, 0, false).setContentText("100%").setAutoCancel(true)
                            .setContentIntent(PendingIntent.getActivity(CashUpdateNotificationService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    manager.notify(NOTIFY_ID, builder.build());
                }
            }

            @Override
            public void hide() {
                // Called when the download ends, before success() on success.
                downloading = false;
                // Removing the notification here means a download that ends without success leaves
                // nothing behind.
                manager.cancel(NOTIFY_ID);
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // After hide the flag is false, so a normal finish does not call stopDownload; only a stop
        // during a download cancels it.
        if (downloading) {
            CashUpdateDialogService.stopDownload();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no binder.
        return null;
    }
}
