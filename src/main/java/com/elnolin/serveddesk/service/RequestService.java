/*
 * Wraps the desk's backend calls: every public method builds an endpoint URL from ServedAPi, fills
 * a parameter map (often with the entity id kept in SharedPreferences), posts it through
 * NetworkService and decodes the reply as ResultMap of the needed type. Most methods wrap the post
 * in a Runnable queued on RequestTaskManager and report through RequestCallback onResponse or
 * onFailure; getPlayVoiceConfig, getFileList, getVoiceSetting and downloadVoiceFile run on the
 * caller's thread instead, and the last three also call onDone. The voice path chains
 * getVoiceSetting, downloadVoiceFile, unZipFolder and saveAudioPath, storing settings and
 * extracted file paths in SharedPreferences. Type "3" uses the broadcast keys and directory, and
 * other types use the notify ones.
 */
package com.elnolin.serveddesk.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralsalor.mobile.cashupdate.bean.CashUpdateInfoDO;
import com.ralsalor.mobile.network.RequestModel;
import com.ralsalor.mobile.network.service.NetworkService;
import com.ralsalor.mobile.util.JavaTypeToken;
import com.ralsalor.mobile.util.JsonMapper;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.ServedAPi;
import com.elnolin.serveddesk.event.RefreshServedStatusEvent;
import com.elnolin.serveddesk.model.FileResVo;
import com.elnolin.serveddesk.model.LoginStatusVo;
import com.elnolin.serveddesk.model.QrCodeResultVo;
import com.elnolin.serveddesk.model.ServedNumber;
import com.elnolin.serveddesk.model.VoiceSettingVo;
import com.elnolin.serveddesk.model.WaitingQueueVo;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.network.RequestTaskManager;
import com.elnolin.serveddesk.network.ResultMap;
import com.elnolin.serveddesk.utils.ContextUtils;
import com.elnolin.serveddesk.utils.PathUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Has no fields, so calls share state only through SharedPreferences and the two audio directories
 * on disk.
 */
public class RequestService {
    /**
     * Posts the entity id, a fixed app code and the installed version code, and hands the update
     * description to the callback from inside the queued task.
     */
    public static void checkUpdate(final Activity activity, final RequestCallback<CashUpdateInfoDO> callback) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/app_store/v1/check_app_update");
        final NetworkService networkService = NetworkService.getDefault();
        // The anonymous subclass keeps the full generic type ResultMap<CashUpdateInfoDO> at
        // runtime, so the JSON layer can build the nested data object rather than a raw map.
        Type type = new JavaTypeToken<ResultMap<CashUpdateInfoDO>>() {
        }.getType();
        final Map params = new HashMap();
        // Read while the caller's thread builds the map, before queuing, so the task sends the
        // entity id stored at call time.
        params.put("entityId", ShareHelper.getEntityId(ShareHelper.getSp(activity)));
        params.put("appCode", "1014");
        // The numeric version code goes out as a string, for example 57 becomes "57".
        params.put("version", String.valueOf(ServedApplication.getInstance().getVersionCode()));
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    ResultMap<CashUpdateInfoDO> resultMap = networkService.post(url, params, type);
                    if (resultMap != null) {
                        // Unlike the other queued calls, a successful reply with no data counts as
                        // failure here, so onResponse always receives a non-null object.
                        if (resultMap.isSuccess() && resultMap.getData() != null) {
                            callback.onResponse(resultMap.getData());
                        } else {
                            callback.onFailure(resultMap.getMessage());
                            Log.e("checkUpdate", "checkUpdate Fail :" + resultMap.getMessage());
                        }
                    } else {
                        // A null reply, as opposed to a reply flagged unsuccessful, gets a
                        // localized message taken from the activity's resources.
                        callback.onFailure(activity.getString(R.string.no_object_returned));
                        Log.e("checkUpdate", "checkUpdate Fail :");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                    Log.e("checkUpdate", "checkUpdate Fail :" + e.getMessage());
                }
            }
        };

        // Returns at once; the callback fires later, whenever the task manager runs the task.
        RequestTaskManager.getInstance().addTask(task);
    }

    /**
     * Asks for a login QR code for this device, keyed by the application's TCP key.
     */
    public static void getQrCode(final Context context, final RequestCallback<QrCodeResultVo> callback) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/calling/v1/get_login_qrcode");
        final NetworkService networkService = NetworkService.getDefault();
        Type type = new JavaTypeToken<ResultMap<QrCodeResultVo>>() {
        }.getType();
        final Map params = new HashMap();
        params.put("device_id", ServedApplication.getInstance().getTcpKey());
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    ResultMap<QrCodeResultVo> resultMap = networkService.post(url, params, type);
                    if (resultMap != null) {
                        // Success alone decides the branch, so onResponse may get null data here
                        // and in the other queued calls below.
                        if (resultMap.isSuccess()) {
                            callback.onResponse(resultMap.getData());
                        } else {
                            callback.onFailure(resultMap.getMessage());
                        }
                    } else {
                        callback.onFailure(ContextUtils.getContext().getString(R.string.no_object_returned));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                }
            }
        };

        RequestTaskManager.getInstance().addTask(task);
    }


    /**
     * Polls whether the QR code with the given id has been confirmed; the result arrives as a
     * LoginStatusVo.
     */
    public static void checkLoginStatus(String codeId, final RequestCallback<LoginStatusVo> callback) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/calling/v1/check_login_status");
        final NetworkService networkService = NetworkService.getDefault();
        Type type = new JavaTypeToken<ResultMap<LoginStatusVo>>() {
        }.getType();
        final Map params = new HashMap();
        params.put("code_id", codeId);
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    ResultMap<LoginStatusVo> resultMap = networkService.post(url, params, type);
                    if (resultMap != null) {
                        if (resultMap.isSuccess()) {
                            callback.onResponse(resultMap.getData());
                        } else {
                            callback.onFailure(resultMap.getMessage());
                        }
                    } else {
                        callback.onFailure(ContextUtils.getContext().getString(R.string.no_object_returned));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                }
            }
        };

        RequestTaskManager.getInstance().addTask(task);
    }

    /**
     * Posts the entity id together with a session id and passes the server's plain string data
     * straight to the callback.
     */
    public static void getLoginStatus(String entityId, String sessionId, final RequestCallback<String> callback) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line_login/v1/call_login");
        final NetworkService networkService = NetworkService.getDefault();
        Type type = new JavaTypeToken<ResultMap<String>>() {
        }.getType();
        final Map params = new HashMap();
        params.put("entity_id", entityId);
        params.put("sessionId", sessionId);
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    ResultMap<String> resultMap = networkService.post(url, params, type);
                    if (resultMap != null) {
                        if (resultMap.isSuccess()) {
                            callback.onResponse(resultMap.getData());
                        } else {
                            callback.onFailure(resultMap.getMessage());
                        }
                    } else {
                        callback.onFailure(ContextUtils.getContext().getString(R.string.no_object_returned));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                }
            }
        };

        RequestTaskManager.getInstance().addTask(task);
    }


    /**
     * 获取用户可以登录的门店列表
     *
     * @param codeId
     * @param callback
     */
    public static void getShopList(String codeId, final RequestCallback<List<LoginStatusVo>> callback) {
        // Same queued request and reply pattern as checkLoginStatus, but the decoded data is a
        // list with one LoginStatusVo per shop.
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line_login/v1/get_shop_list_by_qrcode_id");
        final NetworkService networkService = NetworkService.getDefault();
        Type type = new JavaTypeToken<ResultMap<List<LoginStatusVo>>>() {
        }.getType();
        final Map params = new HashMap();
        params.put("code_id", codeId);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    ResultMap<List<LoginStatusVo>> resultMap = networkService.post(url, params, type);
                    if (resultMap != null) {
                        if (resultMap.isSuccess()) {
                            callback.onResponse(resultMap.getData());
                        } else {
                            callback.onFailure(resultMap.getMessage());
                        }
                    } else {
                        callback.onFailure(ContextUtils.getContext().getString(R.string.no_object_returned));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                }
            }
        };

        RequestTaskManager.getInstance().addTask(task);
    }

    /**
     * 登录
     *
     * @param entityId
     * @param memberId
     * @param callback
     */
    public static void loginWithEntityId(String entityId, String memberId, final RequestCallback<LoginStatusVo> callback) {
        // Sends the chosen shop's entity id with the member id and returns the resulting login
        // status.
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line_login/v1/login_with_entity_id");
        final NetworkService networkService = NetworkService.getDefault();
        Type type = new JavaTypeToken<ResultMap<LoginStatusVo>>() {
        }.getType();
        final Map params = new HashMap();
        params.put("entity_id", entityId);
        params.put("member_id", memberId);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    ResultMap<LoginStatusVo> resultMap = networkService.post(url, params, type);
                    if (resultMap != null) {
                        if (resultMap.isSuccess()) {
                            callback.onResponse(resultMap.getData());
                        } else {
                            callback.onFailure(resultMap.getMessage());
                        }
                    } else {
                        callback.onFailure(ContextUtils.getContext().getString(R.string.no_object_returned));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                }
            }
        };

        RequestTaskManager.getInstance().addTask(task);
    }

    /**
     * Fetches the queue for the stored entity and converts it into a RefreshServedStatusEvent
     * before calling back; isNotify is only carried through into the event.
     */
    public static void getServedList(Context context, final boolean isNotify, final RequestCallback<RefreshServedStatusEvent> callback) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/calling/v1/get_queue_list");
        final NetworkService networkService = NetworkService.getDefault();
        // The reply data is a map from status key to a list of number strings, which
        // parseServedList consumes.
        final Type type = new JavaTypeToken<ResultMap<Map<String, List<String>>>>() {
        }.getType();
        final Map params = new HashMap();
        params.put("entity_id", ShareHelper.getEntityId(ShareHelper.getSp(context)));
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    ResultMap<Map<String, List<String>>> resultMap = networkService.post(url, params, type);
                    if (resultMap != null) {
                        if (resultMap.isSuccess()) {
                            // The conversion runs inside the try, so an exception while building
                            // ServedNumber lists also ends in onFailure.
                            callback.onResponse(parseServedList(resultMap.getData(), isNotify));
                        } else {
                            callback.onFailure(resultMap.getMessage());
                        }
                    } else {
                        callback.onFailure(ContextUtils.getContext().getString(R.string.no_object_returned));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                }
            }
        };

        RequestTaskManager.getInstance().addTask(task);
    }

    /**
     * Looks up a single ticket code within the stored entity's waiting queue.
     */
    public static void getWaitingQueueByCode(Context context, String code, final RequestCallback<WaitingQueueVo> callback) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/calling/v1/get_waiting_queue_by_code");
        final NetworkService networkService = NetworkService.getDefault();
        Type type = new JavaTypeToken<ResultMap<WaitingQueueVo>>() {
        }.getType();
        final Map params = new HashMap();
        params.put("entity_id", ShareHelper.getEntityId(ShareHelper.getSp(context)));
        params.put("code", code);
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    ResultMap<WaitingQueueVo> resultMap = networkService.post(url, params, type);
                    if (resultMap != null) {
                        if (resultMap.isSuccess()) {
                            callback.onResponse(resultMap.getData());
                        } else {
                            callback.onFailure(resultMap.getMessage());
                        }
                    } else {
                        callback.onFailure(ContextUtils.getContext().getString(R.string.no_object_returned));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                }
            }
        };

        RequestTaskManager.getInstance().addTask(task);
    }


    /**
     * Splits the status map into two lists: key "0" fills the coming list and key "1" fills the
     * served list. For example {"0": ["A1","A2"], "1": ["B3"]} yields two coming numbers and one
     * served number. A null map leaves both lists empty instead of null.
     */
    private static RefreshServedStatusEvent parseServedList(Map<String, List<String>> queueList, boolean isNotify) {
        RefreshServedStatusEvent event = new RefreshServedStatusEvent();
        List<ServedNumber> comingList = new ArrayList<>();
        List<ServedNumber> servedList = new ArrayList<>();
        if (queueList != null) {
            // Keys other than "0" and "1" are ignored.
            List<String> status0List = queueList.get("0");
            List<String> status1List = queueList.get("1");
            comingList = ServedNumber.getServedNumberList(status0List);
            servedList = ServedNumber.getServedNumberList(status1List);
        }
        event.setComingList(comingList);
        event.setServedList(servedList);
        event.setNotify(isNotify);
        return event;
    }

    /**
     * Fetches the entity's calling flag as an Integer; the parameter map is filled on the caller's
     * thread and only read by the task.
     */
    public static void getCallingFlag(Context context, final RequestCallback<Integer> callback) {
        String entityId = ShareHelper.getEntityId(ShareHelper.getSp(context));
        Map params = new HashMap();
        params.put("entity_id", entityId);
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/config/v1/get_calling_flag");
        final NetworkService networkService = NetworkService.getDefault();
        final Type fType = new JavaTypeToken<ResultMap<Integer>>() {
        }.getType();

        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    ResultMap<Integer> resultMap = networkService.post(url, params, fType);
                    if (resultMap != null) {
                        if (resultMap.isSuccess()) {
                            callback.onResponse(resultMap.getData());
                        } else {
                            callback.onFailure(resultMap.getMessage());
                        }
                    } else {
                        callback.onFailure(ContextUtils.getContext().getString(R.string.no_object_returned));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                }
            }
        };

        RequestTaskManager.getInstance().addTask(task);

    }

    /**
     * 获得是否启用语音播报
     *
     * @param context
     */
    public static void getPlayVoiceConfig(Context context) {
        // Runs the post on the caller's thread and reports nothing back; its only effect is the
        // stored "play_voice_apply" value, and every failure is swallowed.
        String entityId = ShareHelper.getEntityId(ShareHelper.getSp(context));
        List<String> codeList = new ArrayList<String>();
        codeList.add("PLAY_VOICE_APPLY");
        Map params = new HashMap();
        try {
            params.put("entity_id", entityId);
            // The server expects the list of config codes as one JSON string, e.g.
            // ["PLAY_VOICE_APPLY"], not as a repeated parameter.
            params.put("code_list", JsonMapper.toJsonString(codeList));
            String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/config/v1/batch_get_config");

            Type fType = new JavaTypeToken<ResultMap<Map<String, String>>>() {
            }.getType();
            ResultMap<Map<String, String>> resultMap = NetworkService.getDefault().post(url, params, fType);
            // A null reply or an unsuccessful one leaves the stored preference unchanged.
            if (resultMap == null) {
                return;
            }
            if (resultMap.isSuccess()) {
                Map<String, String> configMap = resultMap.getData();
                // If the reply lacks that code, null is passed on to the preference write; a null
                // data map throws here and is caught below.
                String playVoiceApply = configMap.get("PLAY_VOICE_APPLY");
                ShareHelper.setStringValue(ShareHelper.getSp(context), "play_voice_apply", playVoiceApply);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous variant: the post runs on the calling thread, which must therefore not be one
     * where network access is forbidden.
     */
    public static void getFileList(Context context, String type, final RequestCallback<List<FileResVo>> callback) {
        String entityId = ShareHelper.getEntityId(ShareHelper.getSp(context));
        Map<String, Object> params = new HashMap<>();
        params.put("entity_id", entityId);
        params.put("type", type);
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/file_res/v1/get_file_res_list");
        final NetworkService networkService = NetworkService.getDefault();
        final Type fileResType = new JavaTypeToken<ResultMap<List<FileResVo>>>() {
        }.getType();
        try {
            ResultMap<List<FileResVo>> resultMap = networkService.post(url, params, fileResType);
            if (resultMap != null) {
                if (resultMap.isSuccess()) {
                    callback.onResponse(resultMap.getData());
                } else {
                    callback.onFailure(resultMap.getMessage());
                }
            } else {
                // This path uses a fixed message, not a localized resource string.
                callback.onFailure("resultMap == null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
        } finally {
            // Runs after success, failure or exception, so callers can end a progress state in a
            // single place.
            callback.onDone();
        }
    }


    /**
     * 获取语音播报设置
     */
    public static void getVoiceSetting(Context context, String type, final RequestCallback<Boolean> callback) {
        // Sends the locally stored voice pack version so the server can report whether the files
        // changed; type "3" reads and writes the broadcast keys, and any other type uses the plain
        // ones.
        String entityId = ShareHelper.getEntityId(ShareHelper.getSp(context));
        String currentVersion;
        if (type.equals("3")) {
            currentVersion = ShareHelper.getStringValue(ShareHelper.getSp(context), "voice_ver_broadcast");
        } else {
            currentVersion = ShareHelper.getStringValue(ShareHelper.getSp(context), "voice_ver");
        }

        // With no stored version, "0" is sent, which puts the device at the oldest version.
        if (currentVersion == null) {
            currentVersion = "0";
        }
        Map<String, Object> params = new HashMap<>();
        params.put("entity_id", entityId);
        params.put("type", type);
        params.put("version", currentVersion);
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/voice_setting/v2/get_voice_setting");
        final NetworkService networkService = NetworkService.getDefault();
        final Type fType = new JavaTypeToken<ResultMap<VoiceSettingVo>>() {
        }.getType();
        try {
            ResultMap<VoiceSettingVo> resultMap = networkService.post(url, params, fType);
            if (resultMap == null) {
                callback.onFailure("resultMap is null");
                return;
            }
            if (!resultMap.isSuccess()) {
                callback.onFailure(resultMap.getMessage());
                return;
            }
            SharedPreferences sp = ShareHelper.getSp(context);

            // A success with null data throws on the next line and reaches onFailure through the
            // catch.
            VoiceSettingVo voiceSettingVo = resultMap.getData();
            Short sex = voiceSettingVo.getSex();
            Short num = voiceSettingVo.getNum();
            String fileUrl = voiceSettingVo.getFileUrl();
            String version = voiceSettingVo.getVersion();
            // The version is written before any file is fetched; a failed download below drops
            // it again, so the next request fetches the pack.
            if (type.equals("3"))//播报页数据放在broadcast中
            {
                ShareHelper.setIntValue(sp, "voice_sex_broadcast", sex);
                ShareHelper.setIntValue(sp, "play_num_broadcast", num);
                ShareHelper.setStringValue(sp, "voice_ver_broadcast", version);
            } else {
                ShareHelper.setIntValue(sp, "voice_sex", sex);
                ShareHelper.setIntValue(sp, "play_num", num);
                ShareHelper.setStringValue(sp, "voice_ver", version);
            }
            // A null URL means there is nothing to fetch; the stored settings alone are the
            // result.
            if (fileUrl == null) {
                callback.onResponse(true);
                return;
            }
            // Type "6" never touches audio files, even when a URL is given.
            if (type.equals("6")) {
                callback.onResponse(true);
                return;
            }
            // "DEFAULT" deletes the custom audio for types "3" and "2" so the built-in sounds
            // apply; "FILE_UN_UPDATE" leaves the existing files as they are. Any other value is
            // taken as a download URL.
            switch (fileUrl) {
                case "DEFAULT":
                    if (type.equals("3"))//播报页语音设置
                        PathUtils.clearBroadCastAudiosDir();
                    if (type.equals("2"))//叫号页语音设置
                        PathUtils.clearNotifyAudiosDir();
                    callback.onResponse(true);
                    return;
                case "FILE_UN_UPDATE":
                    callback.onResponse(true);
                    return;
                default:
                    break;
            }
            // Its own onResponse or onFailure call is the result for this path; onDone also runs
            // here in the finally below.
            downloadVoiceFile(context, fileUrl, type, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
        } finally {
            // Runs on every path, including the early returns above.
            callback.onDone();
        }

    }


    /**
     * 下载服务端指定的语音文件
     *
     * @param context
     * @param fileUrl
     * @param type
     * @param callback
     */
    public static void downloadVoiceFile(Context context, String fileUrl, String type, final RequestCallback<Boolean> callback) {
        // Downloads the zip into the target audio directory and unpacks it there, on the calling
        // thread.
        NetworkService networkService = NetworkService.getDefault();
        String dir;
        if (type.equals("3")) {
            dir = PathUtils.getBroadCastAudiosDir();
        } else {
            dir = PathUtils.getNotifyAudiosDir();
        }
        // The path is built by plain concatenation, so the directory string needs a trailing
        // separator.
        File result = new File(dir + "voices.zip");
        RequestModel model = RequestModel.get(fileUrl).build();
        try {
            networkService.download(model, result);
            // Extraction errors are handled by the same catch, so either kind of failure clears
            // the stored version.
            unZipFolder(context, result, dir, type, callback);
        } catch (Exception e) {
            e.printStackTrace();
            // Only types "3" and "2" have a stored version to drop; other types keep theirs even
            // when the download fails.
            if (type.equals("3") || type.equals("2")) {
                ShareHelper.clearValue(ShareHelper.getSp(context),
                        type.equals("3") ? "voice_ver_broadcast" : "voice_ver");
            }
            callback.onFailure(e.getMessage());
        } finally {
            // Runs whether unZipFolder succeeded or threw.
            callback.onDone();
        }

    }

    /**
     * 解压缩
     */
    private static void unZipFolder(Context context, File zipFile, String unzipFolder, String type, final RequestCallback<Boolean> callback) throws Exception {
        // Replaces the contents of the type's audio directory with the zip's files and records
        // each extracted path. It calls onResponse(true) only after every entry is written; any
        // I/O error propagates to downloadVoiceFile's catch.
        File file;
        ZipFile zipFiles = null;
        OutputStream os = null;
        InputStream is = null;
        String filename, filepath;
        // Clearing before extraction removes files from an earlier pack that the new zip no longer
        // contains; other types extract over what is already there.
        if (type.equals("3"))//播报页语音设置
            PathUtils.clearBroadCastAudiosDir();
        if (type.equals("2"))//叫号页语音设置
            PathUtils.clearNotifyAudiosDir();
        zipFiles = new ZipFile(zipFile);
        // The canonical form resolves "..", so it serves as a fixed prefix against which each
        // entry's destination is checked.
        String targetDir = new File(unzipFolder).getCanonicalPath() + File.separator;
        for (Enumeration<? extends ZipEntry> entries = zipFiles.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            filename = entry.getName(); //存入本地的文件名称
            // The raw entry name is appended directly, so a name with a subfolder such as
            // "m/a.mp3" lands in that subfolder and keeps the folder in its stored key.
            filepath = unzipFolder + filename; //保存在本地的文件路径
            Log.d("unZipFolder", "解压子文件名 = " + filename);
            Log.d("unZipFolder", "解压子文件路径 = " + filepath);
            // An entry named "../x.mp3" resolves to the parent of the target directory, fails the
            // prefix test below and is skipped.
            file = new File(filepath);
            // 跳过会写到解压目录之外的条目
            if (!file.getCanonicalPath().startsWith(targetDir)) {
                continue;
            }
            // An existing file at this path is overwritten.
            os = new BufferedOutputStream(new FileOutputStream(file));
            is = new BufferedInputStream(zipFiles.getInputStream(entry));
            int readLen = 0;
            byte[] buf = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at the end of the entry.
            while ((readLen = is.read(buf, 0, 1024)) != -1) {
                os.write(buf, 0, readLen);
            }

            // The path is recorded before the streams close, once all bytes have been passed to
            // the buffered output.
            saveAudioPath(context, type, filename, filepath);
            is.close();
            os.close();
        }
        zipFiles.close();
        // Success is reported before the downloaded zip is removed.
        callback.onResponse(true);
        // The result of delete is ignored, so a zip that cannot be deleted does not turn success
        // into failure.
        zipFile.delete();
    }


    /**
     * Stores the extracted file's path in a preference key built from the file name's text before
     * the first dot.
     */
    private static void saveAudioPath(Context context, String type, String filename, String filepath) {
        if (filename == null) return;
        // Splitting on a literal dot turns "a.mp3" into "a" and "mp3", and the key comes from the
        // first part.
        String[] strs = filename.split("\\.");
        if (strs.length < 1) return;
        String suffix = strs[0];

        SharedPreferences sp = ShareHelper.getSp(context);

        // Broadcast files keep the raw name part: "5.wav" is stored under "broadcast5".
        if (type.equals("3"))//是播报页语音设置文件
        {
            ShareHelper.setStringValue(sp, "broadcast" + suffix, filepath);
            return;
        }
        // Notify letter names are mapped to numbers in either case, e.g. "b.mp3" gives "12" and
        // the key "audionum12". Names outside the cases keep their own text, so "7.mp3" gives
        // "audionum7".
        switch (suffix) {
            case "a":
            case "A":
                suffix = "11";
                break;
            case "b":
            case "B":
                suffix = "12";
                break;
            case "c":
            case "C":
                suffix = "13";
                break;
            case "d":
            case "D":
                suffix = "14";
                break;
            case "f":
            case "F":
                suffix = "14";
                break;
            case "k":
            case "K":
                suffix = "15";
                break;
            case "q":
            case "Q":
                suffix = "16";
                break;
            case "suffix":
                suffix = "10";
                break;
            default:
                break;
        }
        // Entries that map to the same key overwrite each other, and the last one extracted wins.
        ShareHelper.setStringValue(sp, "audionum" + suffix, filepath);
    }
}
