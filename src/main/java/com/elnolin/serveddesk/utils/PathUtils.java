/*
 * Builds file paths under the app's own storage for cached advert videos and for two voice-pack
 * folders. Each path call creates its folder if it is missing. Video files are named after the
 * last path segment of their URL.
 */
package com.elnolin.serveddesk.utils;

import android.content.Context;

import java.io.File;

/**
 * 本地文件路径：广告视频缓存、叫号及播报语音包目录
 */
public class PathUtils {

    private static final String VIDEO_DIR = "videos";
    private static final String NOTIFY_AUDIOS_DIR = "audios" + File.separator + "notify";
    private static final String BROADCAST_AUDIOS_DIR = "audios" + File.separator + "broadcast";

    private PathUtils() {
    }

    /**
     * 应用私有目录下的子目录，不存在时创建；返回的路径以分隔符结尾
     */
    private static String getDir(String name) {
        Context context = ContextUtils.getContext();
        // getExternalFilesDir returns null when shared storage is not available, and internal
        // storage is used then.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing separator lets callers append a file name directly.
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * 视频地址最后一段路径（去掉参数）作为本地文件名
     */
    private static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        String name = url;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.length() == 0 ? null : name;
    }

    /**
     * 视频地址对应的本地文件路径
     */
    public static String getVideoPath(String url) {
        // Two URLs with the same last segment map to the same local file; as a side effect the
        // video folder is created.
        String name = getFileName(url);
        if (name == null) {
            return null;
        }
        return getDir(VIDEO_DIR) + name;
    }

    /**
     * 视频是否已下载到本地
     */
    public static boolean isExitVideo(String url) {
        String path = getVideoPath(url);
        // isFile makes a folder with that name count as absent.
        return path != null && new File(path).isFile();
    }

    public static void deleteVideo(String url) {
        String path = getVideoPath(url);
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * 叫号语音目录
     */
    public static String getNotifyAudiosDir() {
        return getDir(NOTIFY_AUDIOS_DIR);
    }

    /**
     * 播报语音目录
     */
    public static String getBroadCastAudiosDir() {
        return getDir(BROADCAST_AUDIOS_DIR);
    }

    public static void clearNotifyAudiosDir() {
        clearDir(getNotifyAudiosDir());
    }

    public static void clearBroadCastAudiosDir() {
        clearDir(getBroadCastAudiosDir());
    }

    /**
     * Deletes the extracted voice files. The downloaded zip is kept: RequestService saves it in
     * this same folder and clears the folder right before extracting it.
     */
    private static void clearDir(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The file name suffix check is case-sensitive, and only files at the top level are
            // removed, not subfolders.
            if (file.isFile() && !file.getName().endsWith(".zip")) {
                file.delete();
            }
        }
    }
}
