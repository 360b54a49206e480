/*
 * Receives XGPush callbacks, of which only the register and text-message callbacks do anything. A
 * text message carries its JSON in the custom content. It goes through the same login check, type
 * dispatch, uuid de-duplication and 60 s LogonEvent throttle as FireCallMissileReceiver.onReceive.
 * It calls the same ServedApplication.getInstance() methods and reads and writes the same Cache
 * login timestamp.
 */
package com.elnolin.serveddesk.receiver;

import android.content.Context;
import android.util.Log;

import com.ralsalor.mobile.util.JsonMapper;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.event.InstanceBarrageMsgEvent;
import com.elnolin.serveddesk.event.LogonEvent;
import com.elnolin.serveddesk.event.RefreshQueueCallerListEvent;
import com.elnolin.serveddesk.model.InstanceDanMuVo;
import com.elnolin.serveddesk.model.QueuePushMessageVo;
import com.elnolin.serveddesk.utils.EmptyUtils;

import org.greenrobot.eventbus.EventBus;

public class XGMessageReceiver extends XGPushBaseReceiver {

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult xgPushRegisterResult) {
        // Logs the returned token under the tag onRegisterResult_token; nothing else here uses it.
        Log.d("onRegisterResult_token",xgPushRegisterResult.getToken());
    }

    /**
     * The unregister and tag callbacks are left empty, so those results are ignored.
     */
    @Override
    public void onUnregisterResult(Context context, int errorCode) {

    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tag) {

    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tag) {

    }

    /**
     * Messages that fail to parse end silently. So do messages that arrive while logged in with a
     * type 3 or 100 uuid already handled.
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {

        String msg = xgPushTextMessage.getCustomContent();
        Log.d("XGMessageReceiver", String.valueOf(msg));
        try {
            if (ShareHelper.isLogin(ShareHelper.getSp(context))) {//判断是否登录状态
                QueuePushMessageVo queuePushMessageVo = JsonMapper.fromJson(msg, QueuePushMessageVo.class);
                if (queuePushMessageVo == null) {//判断消息结构是否正确
                    return;
                }
                switch (queuePushMessageVo.getType()) {
                    // For type 3, the nested content string is parsed on its own into
                    // InstanceDanMuVo, and an event is posted only if that parse yields an object.
                    case 3: {
                        //判断该消息是否已经处理
                        if (ServedApplication.getInstance().isMsgProcessed(queuePushMessageVo.getUuid())) {
                            return;
                        } else {
                            ServedApplication.getInstance().addMessageId(queuePushMessageVo.getUuid());
                        }
                        if (queuePushMessageVo.getContent() != null) {
                            InstanceDanMuVo instanceDanMuVo = JsonMapper.fromJson(queuePushMessageVo.getContent(), InstanceDanMuVo.class);
                            if (instanceDanMuVo != null) {
                                InstanceBarrageMsgEvent event = new InstanceBarrageMsgEvent();
                                event.setInstanceDanmuVo(instanceDanMuVo);
                                EventBus.getDefault().post(event);
                            }
                        }
                    }
                    break;
                    // Type 100 carries no payload used here; it only prompts subscribers to reload
                    // the queue caller list.
                    case 100: {
                        if (ServedApplication.getInstance().isMsgProcessed(queuePushMessageVo.getUuid())) {
                            return;
                        } else {
                            ServedApplication.getInstance().addMessageId(queuePushMessageVo.getUuid());
                        }
                        EventBus.getDefault().post(new RefreshQueueCallerListEvent());
                    }
                    break;
                    default: {
                        // Other types skip the uuid check, so each repeat reaches
                        // processQueueMessage again.
                        QueuePushMessageVo queue = JsonMapper.fromJson(msg, QueuePushMessageVo.class);
                        ServedApplication.getInstance().processQueueMessage(queue);
                    }
                    break;
                }
            } else {
                Long time = Cache.getValue(Cache.MESSAGE_LOGIN_TAG);
                // With a stored time of 10 s, a push at 50 s is suppressed but moves the time to
                // 50 s, so the next LogonEvent needs a push at least 60 s after that one.
                if (EmptyUtils.isNotEmpty(time) && System.currentTimeMillis() - time < 60 * 1000) {
                    Cache.setValue(Cache.MESSAGE_LOGIN_TAG, System.currentTimeMillis());
                } else {
                    Cache.setValue(Cache.MESSAGE_LOGIN_TAG, System.currentTimeMillis());
                    EventBus.getDefault().post(new LogonEvent());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification and account callbacks are also empty, so clicks, displays and account
     * results are ignored.
     */
    @Override
    public void onNotificationClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {

    }

    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

    }

    @Override
    public void onSetAccountResult(Context context, int errorCode, String account) {

    }

    @Override
    public void onDeleteAccountResult(Context context, int errorCode, String account) {

    }
}
