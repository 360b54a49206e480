/*
 * Maps server error code strings to enum constants. Each constant holds a localized message, read
 * once from Android string resources through ContextUtils when the enum class first loads, so a
 * usable context must exist by then. errorOfCode looks codes up in a static HashMap and falls back
 * to UNKNOW. getErrorMessage resolves its message from the code passed in, not from the constant
 * it is called on.
 */
package com.elnolin.serveddesk.exception;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.utils.ContextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器异常枚举类
 *
 */
public enum ServerError {

    UNKNOW("-1", ContextUtils.getContext().getString(R.string.unknown_error)),
    MEMBER_NOT_BIND_SHOP_INTERNATIONAL("ERR_CA0111", ContextUtils.getContext().getString(R.string.memver_not_bind_international)),
    MEMBER_NOT_BIND_SHOP("1000001", ContextUtils.getContext().getString(R.string.member_not_bind_shop)),
    MEMBER_NOT_SHOP_INTERNATIONAL("ERR_CA0112", ContextUtils.getContext().getString(R.string.member_not_shop_international)),
    MEMBER_NOT_SHOP("1000002", ContextUtils.getContext().getString(R.string.member_not_shop)),
    AUTH_EXPIRE("20003", ContextUtils.getContext().getString(R.string.auth_fail));

    private final String errorCode;
    private final String errorMessage;

    /**
     * Enum constants are built before this field is initialized, so the constructor cannot
     * register into it. The static block fills it instead, and any constant left out there is
     * never returned by errorOfCode.
     */
    private static final Map<String, ServerError> mErrorMap = new HashMap<String, ServerError>();

    static {
        mErrorMap.put(UNKNOW.errorCode, UNKNOW);
        mErrorMap.put(MEMBER_NOT_BIND_SHOP.errorCode, MEMBER_NOT_BIND_SHOP);
        mErrorMap.put(MEMBER_NOT_BIND_SHOP_INTERNATIONAL.errorCode, MEMBER_NOT_BIND_SHOP_INTERNATIONAL);
        mErrorMap.put(MEMBER_NOT_SHOP.errorCode, MEMBER_NOT_SHOP);
        mErrorMap.put(MEMBER_NOT_SHOP_INTERNATIONAL.errorCode, MEMBER_NOT_SHOP_INTERNATIONAL);
        mErrorMap.put(AUTH_EXPIRE.errorCode, AUTH_EXPIRE);
    }

    ServerError(String _errorCode, String _errorMessage) {
        errorCode = _errorCode;
        errorMessage = _errorMessage;
    }

    /**
     * Looks up by the argument. For example, AUTH_EXPIRE.getErrorMessage("1000001") yields the
     * message of MEMBER_NOT_BIND_SHOP.
     */
    public String getErrorMessage(String errorCode) {
        return errorOfCode(errorCode).errorMessage;
    }

    /**
     * Example: "20003" returns AUTH_EXPIRE. "404" or null returns UNKNOW, since a HashMap lookup
     * accepts a null key and simply misses.
     */
    public static ServerError errorOfCode(String _errorCode) {
        if (mErrorMap.containsKey(_errorCode)) {
            return mErrorMap.get(_errorCode);
        }
        return UNKNOW;
    }
}
