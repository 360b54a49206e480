package com.elnolin.serveddesk.ui.queue.fragment.set;

/**
 * Callbacks that each receive one chosen UI setting as an int code.
 */
public interface IUiSettingsConfig {
     void getSystemColorType(int systemColor);

     void getSystemDirection(int systemDirection);

     void getCallColorType(int callColor);

     void getLeftViewType(int leftViewType);

     void getCallRightViewType(int callRightViewType);

     void getCallBgType(int callBgType);
}
