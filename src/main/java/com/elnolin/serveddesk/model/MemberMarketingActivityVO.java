/*
 * Maps one activity record. picUrl may be null, and AppSetting.MemberMarketing.getPicUrl skips
 * such entries.
 */
package com.elnolin.serveddesk.model;

/**
 * 会员营销活动 (member marketing activity); its picture is shown in the banner.
 */
public class MemberMarketingActivityVO extends BaseModel {
    private String picUrl;

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
}
