/*
 * Wraps the queue and call-desk backend endpoints. Every method builds an endpoint URL from the
 * API root, posts a map holding the stored entity_id (plus any extra fields), and decodes the
 * reply into a ResultMap of the expected type. Most methods wrap the post in a Runnable handed to
 * RequestTaskManager and return without waiting, while getShopInfo, get_all_call_audio_list and
 * get_audios_url post on the caller's own thread and block until the reply arrives. Callback
 * methods report failures to both the callback and ServerErrorHandler; getQueueSettings,
 * getMacConfig and getQueueStatus instead write what they receive into SharedPreferences, the
 * platform object, application state or EventBus events.
 */
package com.elnolin.serveddesk.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralsalor.mobile.network.service.NetworkService;
import com.ralsalor.mobile.util.JavaTypeToken;
import com.ralsalor.mobile.util.JsonMapper;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.config.ServedAPi;
import com.elnolin.serveddesk.event.BroadcastPlayRuleChangeEvent;
import com.elnolin.serveddesk.event.ModuleFlagChangeEvent;
import com.elnolin.serveddesk.exception.ServerErrorHandler;
import com.elnolin.serveddesk.model.FileResVo;
import com.elnolin.serveddesk.model.QueueSeat;
import com.elnolin.serveddesk.model.QueueSettingsVo;
import com.elnolin.serveddesk.model.ShopInfoVo;
import com.elnolin.serveddesk.model.ShopStatusVo;
import com.elnolin.serveddesk.model.socketmessage.RecommendVo;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.network.RequestTaskManager;
import com.elnolin.serveddesk.network.ResultMap;
import com.elnolin.serveddesk.utils.PrefixUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds only static methods and one listener interface, with no fields, so any state these calls
 * share lives in SharedPreferences, ServedApplication and the EventBus subscribers.
 */
public class QueueService {

    /**
     * Loads the seat type status list. On success the decoded list goes to onResponse, a
     * server-side failure passes the server message to onFailure and the error code to
     * ServerErrorHandler, and a null reply is reported with error code "-1".
     */
    public static void querySeatTypeList(final Context context, final RequestCallback<List<QueueSeat>> callback) {

        // The path template carries a "%s" placeholder and is passed to getUrl together with the
        // API root.
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line/v1/query_seat_type_status_list");

        final NetworkService networkService = NetworkService.getDefault();

        // The anonymous subclass keeps the full generic type, so the reply can be decoded as
        // ResultMap<List<QueueSeat>> rather than a raw ResultMap.
        final Type type = new JavaTypeToken<ResultMap<List<QueueSeat>>>() {
        }.getType();

        Map<String, Object> params = new HashMap<>();
        // entity_id is read here, when the method is called, not when the queued task later runs,
        // so the request carries the entity that was current at call time.
        SharedPreferences sp = ShareHelper.getSp(context);
        String entity_id = ShareHelper.getEntityId(sp);
        params.put("entity_id", entity_id);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The blocking post runs inside the task, so its wait is spent wherever
                    // RequestTaskManager runs tasks rather than on the caller.
                    ResultMap<List<QueueSeat>> result = networkService.post(url, params, type);
                    if (result != null) {
                        if (result.isSuccess()) {
                            callback.onResponse(result.getData());
                        } else {
                            callback.onFailure(result.getMessage());
                            ServerErrorHandler.handlerError(result.getErrorCode(), result.getMessage());
                        }
                    } else {
                        // A null reply carries no server message, so the localized no-return text
                        // is used for both the callback and the error handler.
                        callback.onFailure(context.getString(R.string.server_no_reurn));
                        ServerErrorHandler.handlerError("-1", context.getString(R.string.server_no_reurn));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                    ServerErrorHandler.handlerError("-1", e.getMessage());
                }
            }
        };
        // Only enqueues the task; the callback fires later, on the thread that runs it.
        RequestTaskManager.getInstance().addTask(task);
    }

    /**
     * Fetches the recommended menu items with the same async pattern and failure reporting as
     * querySeatTypeList.
     */
    public static void loadRecommendMenus(final Context context, final RequestCallback<List<RecommendVo.DataBean>> cb) {
        Log.i("TAG", "onSuccess: ++++++++loadRecommendMenus");
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line_call/v1/get_recommend_menus");

        final NetworkService networkService = NetworkService.getDefault();

        final Type type = new JavaTypeToken<ResultMap<List<RecommendVo.DataBean>>>() {
        }.getType();

        Map<String, Object> params = new HashMap<>();
        SharedPreferences sp = ShareHelper.getSp(context);
        String entity_id = ShareHelper.getEntityId(sp);
        params.put("entity_id", entity_id);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    ResultMap<List<RecommendVo.DataBean>> result = networkService.post(url, params, type);
                    if (result != null) {
                        if (result.isSuccess()) {
                            // The data list is passed on as returned and may be null even when
                            // isSuccess is true.
                            cb.onResponse(result.getData());
                        } else {
                            cb.onFailure(result.getMessage());
                            ServerErrorHandler.handlerError(result.getErrorCode(), result.getMessage());
                        }
                    } else {
                        cb.onFailure(context.getString(R.string.server_no_reurn));
                        ServerErrorHandler.handlerError("-1", context.getString(R.string.server_no_reurn));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onFailure(e.getMessage());
                    ServerErrorHandler.handlerError("-1", e.getMessage());
                }

            }
        };
        RequestTaskManager.getInstance().addTask(task);
    }

    /**
     * Fetches the shop QR code string asynchronously. On success the callback receives the data
     * string exactly as the server returned it.
     */
    public static void getShopQrCode(final Context context, final RequestCallback<String> callback) {

        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line_call/v1/get_shop_qrcode");

        final NetworkService networkService = NetworkService.getDefault();

        final Type type = new JavaTypeToken<ResultMap<String>>() {
        }.getType();

        Map<String, Object> params = new HashMap<>();
        SharedPreferences sp = ShareHelper.getSp(context);
        String entity_id = ShareHelper.getEntityId(sp);
        params.put("entity_id", entity_id);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    ResultMap<String> result = networkService.post(url, params, type);
                    if (result != null) {
                        if (result.isSuccess()) {
                            callback.onResponse(result.getData());
                        } else {
                            callback.onFailure(result.getMessage());
                            ServerErrorHandler.handlerError(result.getErrorCode(), result.getMessage());
                        }
                    } else {
                        // On a null reply the callback gets the generic no-return text, while
                        // ServerErrorHandler gets the QR-code-specific error text.
                        callback.onFailure(context.getString(R.string.server_no_reurn));
                        ServerErrorHandler.handlerError("-1", context.getString(R.string.get_shop_code_error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e.getMessage());
                    ServerErrorHandler.handlerError("-1", e.getMessage());
                }
            }
        };
        RequestTaskManager.getInstance().addTask(task);
    }

    /**
     * Loads the shop's queue configuration and applies it locally without reporting back. A null
     * reply or null data does nothing and is not passed to the error handler, and only an
     * exception reaches ServerErrorHandler.
     */
    public static void getQueueSettings(final Context context) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line/v1/get_shop_conf");

        final NetworkService networkService = NetworkService.getDefault();

        final Type type = new JavaTypeToken<ResultMap<String>>() {
        }.getType();

        Map<String, Object> params = new HashMap<>();
        SharedPreferences sp = ShareHelper.getSp(context);
        String entity_id = ShareHelper.getEntityId(sp);
        params.put("entity_id", entity_id);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The data field is itself a JSON string that is decoded into QueueSettingsVo
                    // in a second step.
                    ResultMap<String> result = networkService.post(url, params, type);
                    if (result != null && result.getData() != null) {
                        SharedPreferences sp = ShareHelper.getSp(context);
                        QueueSettingsVo settings = JsonMapper.fromJson(result.getData(),
                                QueueSettingsVo.class);
                        // A body that decodes to null leaves every stored setting unchanged.
                        if (settings == null) {
                            return;
                        }
                        // Keys are scoped per entity, so for entity id "E1" the flag is stored
                        // under "E1_call_voice_open_voice_pre" as 1 when isC() is true and 0
                        // otherwise. The id is re-read inside the task and may differ from the one
                        // sent if it changed in the meantime.
                        ShareHelper.setIntValue(sp,
                                String.format("%s_call_voice_open_voice_pre", ShareHelper.getEntityId(sp)),
                                settings.isC() ? 1 : 0);
                        // Each value is both persisted and pushed to the platform, so playback
                        // changes now and the stored value survives a restart.
                        ServedApplication.getInstance().getPlatform().setPlayPreAudio(settings.isC());
                        // The play speed from getB() is stored as given, with no range check.
                        ShareHelper.setIntValue(sp,
                                String.format("%s_call_voice_play_speed", ShareHelper.getEntityId(sp)), settings.getB());
                        ServedApplication.getInstance().getPlatform().setVoiceSpeed(settings.getB());

                        // The broadcast rule is stored only when present. The event fires only for
                        // a positive interval, so a rule with interval 0 is saved but starts no
                        // broadcast playback.
                        if (null != settings.getBcs()) {
                            AppSetting.BroadcastRuleSetting.add(context, settings.getBcs());
                            if (settings.getBcs().getIntervalTime() > 0) {
                                BroadcastPlayRuleChangeEvent event = new BroadcastPlayRuleChangeEvent();
                                event.setPlayBroadcast(true);
                                EventBus.getDefault().post(event);
                            }
                        }

                        // Called whether or not getMma() returned a value.
                        AppSetting.MemberMarketing.add(context, settings.getMma());

                        // Runs last, after the preference writes above, so the reload sees the
                        // settings already saved.
                        PrefixUtils.getInstance().reloadSetting(settings);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ServerErrorHandler.handlerError("-1", e.getMessage());
                }
            }
        };
        RequestTaskManager.getInstance().addTask(runnable);
    }


    /**
     * Completion signal without a result, used by getMacConfig.
     */
    public interface OnTaskCompleteListener {
        void onComplete();
    }

    /**
     * Loads the call configuration and stores its MAC cache list on the application instance. The
     * listener is called only after a successful decode; on a null reply, null data, null settings
     * or any exception it is never called, so a caller waiting on it gets no signal.
     */
    public static void getMacConfig(final Context context, final OnTaskCompleteListener listener) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line_call/v1/get_call_conf");

        final NetworkService networkService = NetworkService.getDefault();

        final Type type = new JavaTypeToken<ResultMap<String>>() {
        }.getType();

        Map<String, Object> params = new HashMap<>();
        SharedPreferences sp = ShareHelper.getSp(context);
        String entity_id = ShareHelper.getEntityId(sp);
        params.put("entity_id", entity_id);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    ResultMap<String> result = networkService.post(url, params, type);
                    if (result != null && result.getData() != null) {
                        QueueSettingsVo settings = JsonMapper.fromJson(result.getData(),
                                QueueSettingsVo.class);
                        if (settings == null) {
                            return;
                        }
                        ServedApplication.getInstance().setMacCaches(settings.getMacCaches());
                        // Called inside the try, so an exception thrown by the listener is caught
                        // and sent to ServerErrorHandler.
                        listener.onComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ServerErrorHandler.handlerError("-1", e.getMessage());
                }
            }
        };
        RequestTaskManager.getInstance().addTask(runnable);
    }

    /**
     * Polls the line status and raises ModuleFlagChangeEvent only when the server's module flag
     * differs from the stored one. For example, a stored value of 2 and a server value of 3 stores
     * 3 and posts one event, and a repeated poll returning 3 posts nothing.
     */
    public static void getQueueStatus(final Context context) {

        final NetworkService networkService = NetworkService.getDefault();

        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line/v1/get_line_status");

        final Type type = new JavaTypeToken<ResultMap<ShopStatusVo>>() {
        }.getType();

        Map<String, Object> params = new HashMap<>();

        SharedPreferences sp = ShareHelper.getSp(context);
        String entity_id = ShareHelper.getEntityId(sp);
        params.put("entity_id", entity_id);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ResultMap<ShopStatusVo> rs;
                try {
                    rs = networkService.post(url, params, type);
                    if (rs != null && rs.getData() != null) {
                        SharedPreferences sp = ShareHelper.getSp(context);
                        ShopStatusVo shopStatusVo = rs.getData();
                        int moduleFlag = ShareHelper.getIntValue(sp, "module_flag");
                        if (shopStatusVo.getModuleFlag() != moduleFlag) {
                            // The new flag is written before the event is posted, so subscribers
                            // that read "module_flag" from preferences see the new value.
                            ShareHelper.setIntValue(sp, "module_flag", shopStatusVo.getModuleFlag());
                            EventBus.getDefault().post(new ModuleFlagChangeEvent());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ServerErrorHandler.handlerError("-1", e.getMessage());
                }

            }
        };
        RequestTaskManager.getInstance().addTask(runnable);
    }

    /**
     * Sends a call configuration string to the server as the "conf" field, passed exactly as
     * given. On success the callback receives an empty string instead of any returned data.
     */
    public static void upQueueSettings(final Context context, String conf, final RequestCallback<String> callback) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line_call/v1/update_call_conf");

        final NetworkService networkService = NetworkService.getDefault();

        final Type type = new JavaTypeToken<ResultMap<String>>() {
        }.getType();

        Map<String, Object> params = new HashMap<>();
        SharedPreferences sp = ShareHelper.getSp(context);
        String entity_id = ShareHelper.getEntityId(sp);
        params.put("entity_id", entity_id);
        params.put("conf", conf);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ResultMap<String> result = networkService.post(url, params, type);
                    if (result != null) {
                        if (result.isSuccess()) {
                            callback.onResponse("");
                        } else {
                            callback.onFailure(result.getMessage());
                            ServerErrorHandler.handlerError(result.getErrorCode(), result.getMessage());
                        }
                    } else {
                        callback.onFailure(context.getString(R.string.server_no_reurn));
                        ServerErrorHandler.handlerError("-1", context.getString(R.string.server_no_reurn));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ServerErrorHandler.handlerError("-1", e.getMessage());
                    // An exception here reports an empty message to the callback, unlike the other
                    // methods, which pass e.getMessage(); the exception text goes only to
                    // ServerErrorHandler.
                    callback.onFailure("");
                }
            }
        };
        RequestTaskManager.getInstance().addTask(runnable);
    }

    /**
     * Fetches shop information synchronously: the post and the callback both run on the calling
     * thread, which is blocked until the reply arrives.
     */
    public static void getShopInfo(final Context context, final RequestCallback<ShopInfoVo> callback) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/line/v1/get_shop_info");

        final NetworkService networkService = NetworkService.getDefault();

        final Type type = new JavaTypeToken<ResultMap<ShopInfoVo>>() {
        }.getType();

        Map<String, Object> params = new HashMap<>();

        SharedPreferences sp = ShareHelper.getSp(context);
        String entity_id = ShareHelper.getEntityId(sp);
        params.put("entity_id", entity_id);

        // With no task wrapper, the callback runs before this method returns, and an exception
        // thrown by onResponse is caught below and followed by onFailure.
        try {
            ResultMap<ShopInfoVo> result = networkService.post(url, params, type);
            if (result != null) {
                if (result.isSuccess()) {
                    callback.onResponse(result.getData());
                } else {
                    callback.onFailure(result.getMessage());
                    ServerErrorHandler.handlerError(result.getErrorCode(), result.getMessage());
                }
            } else {
                callback.onFailure(context.getString(R.string.server_no_reurn));
                ServerErrorHandler.handlerError("-1", context.getString(R.string.server_no_reurn));
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
            ServerErrorHandler.handlerError("-1", e.getMessage());
        }
    }


    /**
     * Synchronously lists all queue audio files for the app's current language, blocking the
     * calling thread for the whole request.
     */
    public static void get_all_call_audio_list(final Context context, final RequestCallback<List<FileResVo>> callback) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/file_res/v1/queue/get_all_file_list");
        final NetworkService networkService = NetworkService.getDefault();

        Map<String, Object> params = new HashMap<>();
        SharedPreferences sp = ShareHelper.getSp(context);
        String entity_id = ShareHelper.getEntityId(sp);
        params.put("entity_id", entity_id);
        // The language comes from the application at call time, so switching language changes
        // which file list is requested.
        params.put("lang", ServedApplication.getInstance().getLangStr());
        // voice_plan_id is always sent as 0 by this method.
        params.put("voice_plan_id", 0);

        final Type type = new JavaTypeToken<ResultMap<List<FileResVo>>>() {
        }.getType();

        try {
            ResultMap<List<FileResVo>> rs = networkService.post(url, params, type);
            if (rs != null) {
                if (rs.isSuccess()) {
                    callback.onResponse(rs.getData());
                } else {
                    callback.onFailure(rs.getMessage());
                    ServerErrorHandler.handlerError(rs.getErrorCode(), rs.getMessage());
                }
            } else {
                callback.onFailure(context.getString(R.string.server_no_reurn));
                ServerErrorHandler.handlerError("-1", context.getString(R.string.server_no_reurn));
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
            ServerErrorHandler.handlerError("-1", e.getMessage());
        }
    }

    /**
     * Synchronously asks for the audio file data for the codes in code_list, which is sent as a
     * single string exactly as given. The reply data is handed to the callback as a raw string and
     * is not decoded here.
     */
    public static void get_audios_url(final Context context, String code_list, final RequestCallback<String> callback) {
        final String url = ServedAPi.getUrl(ServedAPi.getApiRoot(), "%s/file_res/v2/queue/get_file_list");
        final NetworkService networkService = NetworkService.getDefault();

        Map<String, Object> params = new HashMap<>();
        SharedPreferences sp = ShareHelper.getSp(context);
        String entity_id = ShareHelper.getEntityId(sp);
        params.put("entity_id", entity_id);
        params.put("code_list", code_list);
        params.put("lang", ServedApplication.getInstance().getLangStr());
        // Sends the same fixed voice_plan_id of 0 as get_all_call_audio_list.
        params.put("voice_plan_id", 0);

        final Type type = new JavaTypeToken<ResultMap<String>>() {
        }.getType();

        try {
            ResultMap<String> rs = networkService.post(url, params, type);
            if (rs != null) {
                if (rs.isSuccess()) {
                    callback.onResponse(rs.getData());
                } else {
                    callback.onFailure(rs.getMessage());
                    ServerErrorHandler.handlerError(rs.getErrorCode(), rs.getMessage());
                }
            } else {
                callback.onFailure(context.getString(R.string.server_no_reurn));
                ServerErrorHandler.handlerError("-1", context.getString(R.string.server_no_reurn));
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e.getMessage());
            ServerErrorHandler.handlerError("-1", e.getMessage());
        }
    }
}
