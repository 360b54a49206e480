/*
 * Maps the answer of the login QR request; codeId stays null when the answer has no such field.
 */
package com.elnolin.serveddesk.model;

/**
 * 登录二维码 (login QR code); codeId is the QR content and the code_id of later requests.
 */
public class QrCodeResultVo extends BaseModel {
    private String codeId;

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }
}
