/*
 * Holds picture URL strings behind getValue and setValue, and inherits BaseModel's JSON toString.
 */
package com.elnolin.serveddesk.event;

import com.elnolin.serveddesk.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 消费者营销消息事件
 *
 */
public class MemberMarketingEvent extends BaseModel {

    private List<String> picUrls;

    public List<String> getValue() {
        return picUrls;
    }

    /**
     * Copies the items into a list this object owns, creating it on the first call. getValue
     * returns that same list, or null before any set.
     */
    public void setValue(List<String> _value) {
        if (this.picUrls == null) {
            this.picUrls = new ArrayList<String>();
        }
        this.picUrls.clear();
        this.picUrls.addAll(_value);
    }
}
