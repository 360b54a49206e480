/*
 * A TextView that fits its font size to the height it is measured at. onMeasure lets the
 * superclass measure, then adjustTextSize derives the text size from that height and reports a
 * width just wide enough for the current text. A private Paint copy with the same typeface
 * measures the text width at the new size. The constructor reads vertical_scale from the
 * attributes and tries to load a typeface from assets.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;

public class AutoAJustSizeTextView extends AppCompatTextView {
    private Paint mTextPaint;
    private float vertical_scale = 0.8f;

    public AutoAJustSizeTextView(Context context) {
        this(context, null);
    }

    public AutoAJustSizeTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoAJustSizeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AutoAJustSizeTextView, defStyleAttr, 0);
        // Fraction of the padded inner height used as the text size; it is 0.8 when the attribute
        // is absent.
        vertical_scale = typedArray.getFloat(R.styleable.AutoAJustSizeTextView_vertical_scale, 0.8f);
        typedArray.recycle();

        mTextPaint = new Paint();
        mTextPaint.set(getPaint());

        // Any failure, such as a missing asset, is swallowed, and both paints keep the default
        // typeface.
        try {
            AssetManager mgr = ServedApplication.getInstance().getAssets();//得到AssetManager
            Typeface tf = Typeface.createFromAsset(mgr, "1.ttf");//根据路径得到Typeface
            mTextPaint.setTypeface(tf);
            setTypeface(tf);
        } catch (Exception e) {

        }
    }

    private void adjustTextSize(int h) {
        if (h <= 0) return;
        // For example, with h = 100, top and bottom padding of 10 each and a scale of 0.8, the
        // size is (100 - 20) * 0.8 = 64 px.
        float targetTextHeight = (h - getPaddingTop() - getPaddingBottom()) * vertical_scale;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextHeight);
        mTextPaint.setTextSize(targetTextHeight);
        final float textWidth = mTextPaint.measureText(getText().toString());
        // Replaces the width the superclass measured, so the width spec is not honoured; the
        // height is kept as h.
        setMeasuredDimension((int) (textWidth + getPaddingLeft() + getPaddingRight()), h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec size is used whatever the mode; a size of 0 leaves the superclass measurement
        // in place.
        adjustTextSize(MeasureSpec.getSize(heightMeasureSpec));
    }

}
