/*
 * Text view that draws with a font bundled in the app's assets and colors itself white or black
 * from the stored call-view template setting. All constructors run the same set-up, and every draw
 * applies the color again, so a changed setting shows on the next redraw.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.config.AppSetting;

/**
 * 系统字体View
 */

public class SystemTextView extends AppCompatTextView {

    private Context mContext;

    public SystemTextView(Context context) {
        super(context);
        init(context);
    }

    public SystemTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SystemTextView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        try {
            // Loaded through the application-wide asset manager. If loading fails, the exception
            // is swallowed, the default typeface stays and the color step in init is skipped,
            // though onDraw still applies the color.
            Typeface tf = Typeface.createFromAsset(ServedApplication.getInstance().getAssets(), "1.ttf");
            setTypeface(tf);
            resetTextColor();
        } catch (Exception e) {

        }
    }

    private void resetTextColor() {
        // Setting value 0 selects white and 1 selects black; any other value leaves the current
        // color.
        switch (AppSetting.CallViewTemplate.getCallViewTemplateSetting(mContext).getSystemColorType()) {
            case 0:
                setTextColor(getResources().getColor(R.color.system_font_color_white));
                break;

            case 1:
                setTextColor(getResources().getColor(R.color.system_font_color_black));
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try{
        resetTextColor();
    } catch (Exception e) {

    }
}
}
