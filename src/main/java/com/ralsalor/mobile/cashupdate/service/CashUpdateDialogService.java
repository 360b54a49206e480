/*
 * Downloads an APK with an HTTP GET on an AsyncTask and reports start, progress and finish to an
 * OnUpdateDialogListener through a Handler. On success it builds an install intent from the saved
 * path. The task, listener, URL and default progress dialog are all static, so only one download
 * is tracked at a time, and each startDownload replaces the earlier references. The events run in
 * this order: onPreExecute sends MSG_START, which calls show; each progress report sends
 * MSG_DOWNLOAD, which calls update; onPostExecute either sends MSG_SUCCESS, which calls hide and
 * then success, or on failure calls stopDownload and shows a toast.
 */
package com.ralsalor.mobile.cashupdate.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralsalor.mobile.cashupdate.common.CashUpdateCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通过对话框提醒用户更新的下载逻辑管理类
 */
public class CashUpdateDialogService {
    /**
     * Progress dialog of the default UI; show sets it and hide clears it.
     */
    private static AlertDialog mDialog;
    private static String TAG = "CashUpdateDialogService";
    /**
     * While true, the URL, cache path, status code and each progress value are logged.
     */
    private static boolean DEBUG = true;
    /**
     * Message codes sent from the task to UpdateHandler.
     */
    private static final int MSG_START = 0x00;
    private static final int MSG_DOWNLOAD = 0x01;
    private static final int MSG_SUCCESS = 0x02;
    /**
     * Bytes between progress reports: 10 * 1024 = 10240.
     */
    public static final int UPDATE_NUMBER_SIZE = 10 * 1024;

    //启动后台下载
    //fileUrl：下载地址
    //dialogListener:对话框中需要更新的内容
    public static void startDownload(final Context context, String fileUrl, OnUpdateDialogListener dialogListener) {
        // The no-arg Handler constructor binds to the calling thread's Looper, so this must be
        // called on a Looper thread, normally the main one, and listener callbacks run there.
        UpdateHandler updateHandler = new UpdateHandler(context);
        // This must be set before execute, because handleMessage reads the static listener when
        // MSG_START arrives.
        updateDialogListener = dialogListener;
        CashUpdateDialogService.fileUrl = fileUrl;
        // Only replaces the reference; a task already running is not cancelled here.
        downloadAsyncTask = new DownloadApk(updateHandler, context);
        downloadAsyncTask.execute(fileUrl);
    }

    //下载文件地址
    private static String fileUrl;
    //启动后台下载(使用默认的UI)
    public static void startDownload(final Activity activity, String fileUrl) {
        UpdateHandler updateHandler = new UpdateHandler(activity);
        CashUpdateDialogService.fileUrl = fileUrl;
        updateDialogListener = new OnUpdateDialogListener() {

            @Override
            public void show() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("提示");
                dialog.setMessage("准备下载中，请稍候...");
                // Stored in the static field that update and hide use.
                mDialog = dialog.show();
                mDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void update(int progress) {
                // This relies on show having run first; the same handler delivers MSG_START before
                // any MSG_DOWNLOAD, because they are sent in that order.
                mDialog.setMessage("已下载：" + progress + "%");
            }

            @Override
            public void success(Intent intent) {
                activity.startActivity(intent);
            }

            @Override
            public void hide() {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        };
        downloadAsyncTask = new DownloadApk(updateHandler, activity);
        downloadAsyncTask.execute(fileUrl);
    }

    /**
     * Routes the task's messages to whatever listener is in the static field when each message
     * arrives.
     */
    static class UpdateHandler extends Handler {
        WeakReference<Context> mContextWeakReference;

        UpdateHandler(Context context) {
            mContextWeakReference = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    updateDialogListener.show();
                    break;
                case MSG_DOWNLOAD:
                    // Falls back to 0 if the bundle lacks the key.
                    int progress = msg.getData().getInt("progress", 0);
                    updateDialogListener.update(progress);
                    break;
                case MSG_SUCCESS:
                    // Hiding first clears the progress dialog before the install screen opens.
                    updateDialogListener.hide();
                    Intent intent = CashUpdateCommon.installIntent(msg.getData().getString("path"));
                    updateDialogListener.success(intent);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    //异步下载更新实现
    private static class DownloadApk extends AsyncTask<String, Integer, String> {

        // Held strongly: nothing else keeps the handler while the download runs.
        private Handler handler;
        private WeakReference<Context> contextWeakReference;

        public DownloadApk(Handler handler, Context context) {
            this.handler = handler;
            contextWeakReference = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the thread that called execute, before any background work
            // starts.
            if (handler != null)
                handler.sendEmptyMessage(MSG_START);//通知ui准备下载
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is used.
            String fileUrl = params[0];
            int bytesRead;
            int bytesCurrent = 0;
            // 距上次通知进度后已下载的字节数
            int bytesSinceUpdate = 0;
            HttpURLConnection httpConnection = null;
            int contentLength = 0;
            InputStream httpInputStream = null;
            FileOutputStream fileOutputStream = null;
            File apkFile = new File(CashUpdateCommon.getDownloadDir(contextWeakReference.get()), CashUpdateCommon.getSaveFileName(fileUrl));
            if (DEBUG) {

                Log.d(TAG, "download url is " + fileUrl);
                Log.d(TAG, "download apk cache at " + apkFile.getAbsolutePath());
            }
            File parentFile = apkFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            try {
                URL url = new URL(fileUrl);
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("GET");
                httpConnection.setDoOutput(false);
                // Connect and read each time out after 20 seconds; a timeout throws into the catch
                // block and the task returns null.
                httpConnection.setConnectTimeout(20000);
                httpConnection.setReadTimeout(20000);
                httpConnection.setRequestProperty("Connection", "Keep-Alive");
                httpConnection.setRequestProperty("Charset", "UTF-8");
                // Asking for identity encoding keeps Content-Length equal to the bytes read, so
                // the percentage can reach 100.
                httpConnection.setRequestProperty("Accept-Encoding", "identity");
                httpConnection.connect();
                if (DEBUG){
                    Log.d(TAG, "download status code: " + httpConnection.getResponseCode());
                }
                // Any status other than 200, including a redirect, falls through to return null.
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //文件总大小
                    contentLength = httpConnection.getContentLength();
                    // A file left over from an earlier download is replaced by an empty new one.
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    apkFile.createNewFile();
                    httpInputStream = httpConnection.getInputStream();
                    fileOutputStream = new FileOutputStream(apkFile, false);
                    byte buffer[] = new byte[1024];
                    // read returns -1 at end of stream, which ends the loop.
                    while ((bytesRead = httpInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                        bytesCurrent += bytesRead;
                        bytesSinceUpdate += bytesRead;
                        // With 1024-byte reads, a report goes out after 11 reads (11264 > 10240).
                        // If Content-Length is -1 (unknown), no progress is ever published.
                        if (bytesSinceUpdate > UPDATE_NUMBER_SIZE && contentLength > 0) {
                            // The long arithmetic avoids int overflow: 30,000,000 bytes times 100
                            // exceeds Integer.MAX_VALUE. For example, 11264 of 2,000,000 bytes
                            // gives 0%.
                            publishProgress((int) (100L * bytesCurrent / contentLength));
                            bytesSinceUpdate = 0;
                        }
                    }
                    // The finally block still runs before this path is returned, so the file is
                    // closed by the time it is installed.
                    return apkFile.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                if (httpInputStream != null) {
                    try {
                        httpInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A null result tells onPostExecute the download failed.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (DEBUG)
                Log.d(TAG, "current progress is " + values[0]);
            if (handler != null) {
                Message msg = new Message();
                msg.what = MSG_DOWNLOAD;
                Bundle data = new Bundle();
                data.putInt("progress", values[0]);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (handler != null) {
                if (s != null) {
                    Message msg = new Message();
                    msg.what = MSG_SUCCESS;
                    Bundle data = new Bundle();
                    data.putString("path", s);
                    msg.setData(data);
                    handler.sendMessage(msg);
                } else {
                    //更新失败,隐藏dialog
                    stopDownload();
                    if (updateDialogListener != null) {

                        updateDialogListener.hide();
                    }
                    // The context comes from the weak reference taken when the task was created.
                    Toast.makeText(contextWeakReference.get(), "下载更新失败，请检查网络后重试", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * The most recently started task, replaced on each startDownload.
     */
    private static DownloadApk downloadAsyncTask;

    public static void stopDownload() {
        if (downloadAsyncTask != null) {
            // Passing true interrupts the background thread, so a blocked read may throw and end
            // the download early.
            downloadAsyncTask.cancel(true);
        }
        if (updateDialogListener != null) {
            updateDialogListener.hide();
        }
    }

    /**
     * Shared by UpdateHandler, the task and stopDownload; null until the first startDownload.
     */
    private static OnUpdateDialogListener updateDialogListener;

    /**
     * Expected order: show before the download, update with a percent from 0 to 100, hide then
     * success with an install intent, or hide alone on failure or stop.
     */
    public interface OnUpdateDialogListener {
        void show();

        void update(int progress);

        void success(Intent intent);

        void hide();
    }
}
