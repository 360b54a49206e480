/*
 * Handles a push broadcast whose JSON arrives in the "body" extra. When logged in, the JSON is
 * parsed into a QueuePushMessageVo and dispatched by type. Type 3 posts a barrage event built from
 * the nested content, type 100 posts a queue-list refresh, and any other type goes to
 * ServedApplication.processQueueMessage. Types 3 and 100 are dropped if their uuid was already
 * handled. When logged out, it posts a LogonEvent, throttled by the timestamp kept in Cache.
 */
package com.elnolin.serveddesk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralsalor.mobile.util.JsonMapper;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.event.InstanceBarrageMsgEvent;
import com.elnolin.serveddesk.event.LogonEvent;
import com.elnolin.serveddesk.event.RefreshQueueCallerListEvent;
import com.elnolin.serveddesk.model.InstanceDanMuVo;
import com.elnolin.serveddesk.model.QueuePushMessageVo;
import com.elnolin.serveddesk.utils.EmptyUtils;

import org.greenrobot.eventbus.EventBus;

public class FireCallMissileReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 实现广播消息的接收处理
        String msg = intent.getStringExtra("body");
        Log.d("FireCallMissileReceiver", String.valueOf(msg));
        try {
            if (ShareHelper.isLogin(ShareHelper.getSp(context))) {//判断是否登录状态
                QueuePushMessageVo queuePushMessageVo = JsonMapper.fromJson(msg, QueuePushMessageVo.class);
                if (queuePushMessageVo == null) {//判断消息结构是否正确
                    return;
                }
                switch (queuePushMessageVo.getType()) {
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
                        // Unlike types 3 and 100, there is no uuid check here; the body is parsed
                        // a second time and handed on as a new object.
                        QueuePushMessageVo queue = JsonMapper.fromJson(msg, QueuePushMessageVo.class);
                        ServedApplication.getInstance().processQueueMessage(queue);
                    }
                    break;
                }
            } else {
                Long time = Cache.getValue(Cache.MESSAGE_LOGIN_TAG);
                // A LogonEvent is posted only when no time is stored or the last push is at least
                // 60 s old. Every push refreshes the time, so pushes at 0 s, 30 s and 70 s post
                // only once, since 70 − 30 = 40 s is under the limit.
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
}
