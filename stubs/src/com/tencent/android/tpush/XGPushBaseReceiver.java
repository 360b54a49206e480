/*
 * Stand-in for Tencent XG push's XGPushBaseReceiver: turns the push broadcasts it receives into
 * its callbacks. ACTION_PUSH_MESSAGE (string extras "content", "custom_content") becomes
 * onTextMessage; ACTION_FEEDBACK selects the result callback of what XGPushManager did by the int
 * extra "feedback_type".
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    /** int: one of the FEEDBACK_* values. */
    public static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
    /** int: 0 on success. */
    public static final String EXTRA_ERROR_CODE = "error_code";
    /** String: the token of a register result. */
    public static final String EXTRA_TOKEN = "token";
    /** String: the tag or account of a tag/account result. */
    public static final String EXTRA_NAME = "name";

    public static final int FEEDBACK_REGISTER = 1;
    public static final int FEEDBACK_SET_ACCOUNT = 5;
    public static final int FEEDBACK_DELETE_ACCOUNT = 6;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PUSH_MESSAGE.equals(action)) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_CONTENT),
                    intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
        } else if (ACTION_FEEDBACK.equals(action)) {
            int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            String name = intent.getStringExtra(EXTRA_NAME);
            switch (intent.getIntExtra(EXTRA_FEEDBACK_TYPE, 0)) {
                case FEEDBACK_REGISTER:
                    onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
                    break;
                case FEEDBACK_SET_ACCOUNT:
                    onSetAccountResult(context, errorCode, name);
                    break;
                case FEEDBACK_DELETE_ACCOUNT:
                    onDeleteAccountResult(context, errorCode, name);
                    break;
                default:
                    break;
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tag);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tag);

    public abstract void onSetAccountResult(Context context, int errorCode, String account);

    public abstract void onDeleteAccountResult(Context context, int errorCode, String account);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult result);
}
