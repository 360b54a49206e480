/*
 * A bottom-row label pair that shows a desk type and its min-max text, inflated from a layout into
 * this FrameLayout. Each of the three constructors inflates the layout and then colours both
 * labels from the stored call-view template setting. The setters ignore null and return this, so
 * calls can be chained.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.model.setting.CallViewTemplateSetting;

/**
 * 底部的客位类型
 */

public class CallDeskTypeView extends FrameLayout {
    private TextView mTvDeskType;
    private TextView mTvMinMax;

    private int waitingColor;

    public CallDeskTypeView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public CallDeskTypeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CallDeskTypeView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.view_call_desk_type_view, this);
        mTvDeskType = (TextView) view.findViewById(R.id.tv_desk_type);
        mTvMinMax = (TextView) view.findViewById(R.id.tv_min_max);

        initTextColor(context);
    }

    /**
     * Public so the colour can be reapplied after the template setting changes; waitingColor holds
     * a colour resource id that is resolved below.
     */
    public void initTextColor(Context context){
        CallViewTemplateSetting setting = AppSetting.CallViewTemplate.getCallViewTemplateSetting(context);
        // Colour types outside 0–3 leave waitingColor unchanged from its previous value.
        switch (setting.getCallColorType()) {
            case 0:
                waitingColor = R.color.waiting_font_color_default;
                break;
            case 1:
                waitingColor = R.color.waiting_font_color_1;
                break;
            case 2:
                waitingColor = R.color.waiting_font_color_2;
                break;
            case 3:
                waitingColor = R.color.waiting_font_color_3;
                break;
        }

        mTvDeskType.setTextColor(getResources().getColor(waitingColor));
        mTvMinMax.setTextColor(getResources().getColor(waitingColor));
    }

    /**
     * Null keeps the current text rather than clearing it.
     */
    public CallDeskTypeView setDeskType(String deskType) {
        if (deskType == null) {
            return this;
        }
        mTvDeskType.setText(deskType);
        return this;
    }

    public CallDeskTypeView setMinMax(String minMax) {
        if (minMax == null) {
            return this;
        }
        mTvMinMax.setText(minMax);
        return this;
    }
}
