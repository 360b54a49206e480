/*
 * Turns a server error code into a client action. The five account and auth codes post a
 * LogoutEvent on the default EventBus and then show a long toast. Every other code, UNKNOW
 * included, is only logged with both arguments.
 */
package com.elnolin.serveddesk.exception;

import android.util.Log;

import com.elnolin.serveddesk.event.LogoutEvent;
import com.elnolin.serveddesk.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 服务器异常处理类
 *
 */
public class ServerErrorHandler {

    public static void handlerError(String errorCode, String errorMessage) {
        ServerError error = ServerError.errorOfCode(errorCode);
        switch (error) {
            case MEMBER_NOT_BIND_SHOP_INTERNATIONAL:
            case MEMBER_NOT_BIND_SHOP:
            case MEMBER_NOT_SHOP_INTERNATIONAL:
            case MEMBER_NOT_SHOP:
            case AUTH_EXPIRE:
                EventBus.getDefault().post(new LogoutEvent());
                // The toast text comes from the enum's resource string, not from the server's
                // errorMessage argument.
                ToastUtils.showLongToastSafe(error.getErrorMessage(errorCode));
                break;
            default:
                Log.e("ServerErrorHandler", "未知错误：" + errorCode + "|" + errorMessage);
        }
    }
}
