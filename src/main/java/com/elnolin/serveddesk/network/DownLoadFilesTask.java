/*
 * Downloads one URL to a local file on an AsyncTask background thread and reports start,
 * percentage progress, success or error to a listener. execute must get exactly two strings, the
 * URL then the target path; doInBackground stores them in fields that onProgressUpdate and
 * onPostExecute hand back to the listener. A non-null result from doInBackground means success and
 * null means failure. The listener is held weakly, so if it has been collected the callbacks are
 * skipped.
 */
package com.elnolin.serveddesk.network;

import android.os.AsyncTask;
import android.util.Log;

import com.elnolin.serveddesk.IFileDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadFilesTask extends AsyncTask<String,Integer,String> {

    private static final String TAG = "DownLoadFilesTask";

    /**
     * Each callback reads this and checks for null, so the task never keeps the listener alive.
     */
    private WeakReference<IFileDownloadListener> fileDownloadListenerWeakReference;

    private String downloadUrl;

    private String filePath;

    public static final String PROGRESS = "progress";
    public static final String PATH = "path";

    /**
     * 20480 bytes; with 4096-byte reads, more than five full reads must pass, so progress goes out
     * about every sixth read.
     */
    public static final int UPDATE_NUMBER_SIZE = 512*40;

    public DownLoadFilesTask( IFileDownloadListener fileDownloadListener){

        this.fileDownloadListenerWeakReference = new WeakReference<>(fileDownloadListener);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground starts.
        IFileDownloadListener listener = fileDownloadListenerWeakReference.get();
        if(listener!=null){
            listener.onDownloadStart();
        }
    }

    @Override
    protected String doInBackground(String... strings) {

        // With the wrong argument count the fields stay null, so onPostExecute reports an error
        // with a null URL and path.
        if(strings.length!=2){
            return null;
        }

        downloadUrl = strings[0];
        filePath = strings[1];

        HttpURLConnection conn = null;
        InputStream inputStream = null;

        FileOutputStream fos = null;

        File apkFile = new File(filePath);

        Log.d(TAG, "download url is " + downloadUrl);
        Log.d(TAG, "download apk cache at " + apkFile.getAbsolutePath());
        try {
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000*20);
            conn.setReadTimeout(1000*20);
            Log.d(TAG, "download status code: " + conn.getResponseCode());
            if (conn.getResponseCode() == 200) {//200表示连接成功
                // getContentLength gives -1 when the server sends no length; the totalSize>0 check
                // then suppresses progress but the download still completes.
                long totalSize = conn.getContentLength();
                Log.d(TAG, "totalSize is " + totalSize);
                inputStream = conn.getInputStream();
                // false opens the file to overwrite it, so an older copy at the same path is
                // replaced.
                fos = new FileOutputStream(apkFile,false);
                int len = 0;
                byte buffer[] = new byte[1024 * 4];

                int readSize = 0;//自上次更新进度后读取的大小
                long currentSize = 0;


                while ((len = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                    currentSize+=len;
                    readSize+=len;

                    // readSize counts bytes since the last update and is reset after each publish.
                    if(readSize>UPDATE_NUMBER_SIZE && totalSize>0){
                        Log.d(TAG, "readSize is " + currentSize);
                        Log.d(TAG, "currentSize is " + currentSize);
                        // Multiplies as long so large files do not overflow; e.g. 24576 of 100000
                        // bytes gives 2457600/100000 = 24 by integer division.
                        publishProgress(new Long(currentSize*100/totalSize).intValue());
                        readSize = 0;
                    }
                }

            } else {
                // Any status other than 200, including other 2xx codes, counts as a failure.
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any exception, such as a timeout after 20 seconds, also yields null; bytes already
            // written stay in the file.
            return null;
        } finally {
            // The finally block runs on every return above, so the connection and both streams are
            // released on success and failure alike.
            if (conn != null) {
                conn.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // onPostExecute only tests this for null and reports the stored fields instead.
        return apkFile.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        IFileDownloadListener listener = fileDownloadListenerWeakReference.get();

        if(listener!=null){

            if(s!=null){
                listener.onDownloadSuccess(downloadUrl,filePath);
            }else{
                listener.onDownloadError(downloadUrl,filePath);
                this.cancel(true);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        IFileDownloadListener listener = fileDownloadListenerWeakReference.get();
        if(listener!=null) {
            // values[0] is the whole percentage computed in doInBackground, from 0 to 100.
            listener.onProgressUpdate(downloadUrl, filePath, values[0]);
        }
    }
}
