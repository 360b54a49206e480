/*
 * Callback contract for applying the queue screen's appearance settings, each passed as an integer
 * type code.
 */
package com.elnolin.serveddesk.ui.queue.fragment.set;

public interface IUiSettingsConfig {
     void setSystemColorType(int systemColor);

     void setSystemDirection(int systemDirection);

     void setCallColorType(int callColor);

     void setLeftViewType(int leftViewType);

     void setCallRightViewType(int callRightViewType);

     void setCallBgType(int callBgType);
}
