/*
 * Gives right-hand queue panels a default contract: both update methods accept anything and return
 * true, and CallRightDefaultFragment overrides them with real view updates.
 */
package com.elnolin.serveddesk.ui.queue.fragment;

import android.support.v4.app.Fragment;

import com.elnolin.serveddesk.event.NotifyQueueCodeEvent;
import com.elnolin.serveddesk.model.QueueSeat;

import java.util.List;

/**
 * 描述 右边的排队信息展示页面 提供刷新队列号码和刷新排队来源的接口
 */
public class BaseCallRightFragment extends Fragment {

    public boolean updateQueueNo(NotifyQueueCodeEvent queueCodeEvent) {
        return true;
    }

    public boolean updateQueueSeatList(List<QueueSeat> list) {
        return true;
    }
}
