/*
 * Static helpers for the update apk: they choose a writable folder, derive a file name from the
 * download url and build the intent that hands a saved apk to the package installer. The folder
 * and the name together form a save path, and installIntent takes the path of the saved apk.
 */
package com.ralsalor.mobile.cashupdate.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Where update apks are saved and how they are installed.
 */
public class CashUpdateCommon {

    private static final String DEFAULT_FILE_NAME = "update.apk";

    /**
     * The app's external Download folder, or its cache folder when external storage is not
     * available.
     */
    public static File getDownloadDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // cache folder is used instead.
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * The last path segment of the url, without query or fragment; "update.apk" when it is empty.
     */
    public static String getSaveFileName(String url) {
        if (url == null) {
            return DEFAULT_FILE_NAME;
        }
        String path = url;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        // A '#' before any '?' wins, so "a.apk#p?q" also yields "a.apk".
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        // With no slash, lastIndexOf returns -1, so the whole trimmed string becomes the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? DEFAULT_FILE_NAME : name;
    }

    /**
     * Intent that opens the package installer for the apk (a file uri; the app targets SDK 22).
     */
    public static Intent installIntent(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // Without NEW_TASK, startActivity from a non-activity context such as a service is
        // rejected.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
