/*
 * JSON-mapped idle broadcast rule: an interval plus the chosen clip positions.
 */
package com.elnolin.serveddesk.model.setting;

import com.elnolin.serveddesk.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 广播播放规则 (idle broadcast rule). intervalTime in seconds (0 = off); selectedPositions are the
 * 0-based broadcast clips to play.
 */
public class BroadcastPlayRuleVo extends BaseModel {
    private int intervalTime;
    /**
     * Starts as an empty list, so a new rule never has null positions. The setter or a JSON null
     * can still store null here, which AppSetting guards against.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public List<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public void setSelectedPositions(List<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
    }
}
