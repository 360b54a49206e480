/*
 * JSON-mapped result of a login or login-status query: shop identity, session credentials, and
 * display values such as role name and shop picture.
 */
package com.elnolin.serveddesk.model;

import android.text.TextUtils;

/**
 * 登录状态 / 门店信息. The queue login stores token as the session id; the served login and the
 * LAN master hand over sessionId.
 */
public class LoginStatusVo extends BaseModel {
    private String entityId;
    private String sessionId;
    private String token;
    private String memberId;
    private String shopName;
    private String roleName;
    private String shopPicture;

    /**
     * True when both entity id and session id are present.
     */
    public boolean shopInfoValid() {
        // TextUtils.isEmpty treats both null and "" as missing. Only sessionId is checked, not
        // token, so an answer carrying only a token reports false until the caller copies the
        // token into sessionId. memberId and shopName are never required.
        return !TextUtils.isEmpty(entityId) && !TextUtils.isEmpty(sessionId);
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getShopPicture() {
        return shopPicture;
    }

    public void setShopPicture(String shopPicture) {
        this.shopPicture = shopPicture;
    }
}
