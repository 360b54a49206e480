/*
 * Reports which of two views, left and right, changed. The two flags start false and are set
 * independently, so either, both or neither may be true. toString comes from BaseModel as JSON.
 */
package com.elnolin.serveddesk.event;

import com.elnolin.serveddesk.model.BaseModel;

public class TemplateSettingChangedEvent extends BaseModel {

    private boolean leftViewChanged;
    private boolean rightViewChanged;

    public boolean isLeftViewChanged() {
        return leftViewChanged;
    }

    public void setLeftViewChanged(boolean _leftViewChanged) {
        leftViewChanged = _leftViewChanged;
    }

    public boolean isRightViewChanged() {
        return rightViewChanged;
    }

    public void setRightViewChanged(boolean _rightViewChanged) {
        rightViewChanged = _rightViewChanged;
    }
}
