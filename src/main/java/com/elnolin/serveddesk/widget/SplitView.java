/*
 * A LinearLayout whose children include a primary area, a drag handle and a secondary area, found
 * by the ids given in XML attributes. Touches on the handle change the primary area's fixed size,
 * and the secondary area fills the rest through weight 1. Drags are measured in raw screen
 * coordinates from the touch-down point. Every size goes through setSize, which clamps it and
 * rewrites both children's layout params. The children are looked up in onFinishInflate, so the
 * view must be inflated from XML with all three ids.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.elnolin.serveddesk.R;

/**
 * 可拖动分隔条的分屏布局：主区域、拖动条、副区域为直接子View，由属性
 * primaryContent / handle / secondaryContent 指定id；方向取LinearLayout的orientation。
 * 主区域的尺寸可设置，副区域占用剩余空间。
 */
public class SplitView extends LinearLayout implements View.OnTouchListener {

    /**
     * 拖动结束回调，size为主区域的尺寸(px)
     */
    public interface OnDragFinishedListener {
        void onDragFinished(int size);
    }

    /**
     * Resource ids read from the SplitView attributes; 0 when an attribute is missing, and then
     * onFinishInflate throws.
     */
    private int mHandleId;
    private int mPrimaryContentId;
    private int mSecondaryContentId;

    private View mHandle;
    private View mPrimaryContent;
    private View mSecondaryContent;

    private OnDragFinishedListener mOnDragFinishedListener;

    /** 拖动开始时的触点位置和主区域尺寸 */
    private float mDragStartPosition;
    private int mDragStartSize;
    /**
     * The last clamped size set during the drag; this is the value reported when the drag ends.
     */
    private int mDragSize;

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SplitView);
        mHandleId = typedArray.getResourceId(R.styleable.SplitView_handle, 0);
        mPrimaryContentId = typedArray.getResourceId(R.styleable.SplitView_primaryContent, 0);
        mSecondaryContentId = typedArray.getResourceId(R.styleable.SplitView_secondaryContent, 0);
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHandle = findViewById(mHandleId);
        mPrimaryContent = findViewById(mPrimaryContentId);
        mSecondaryContent = findViewById(mSecondaryContentId);
        if (mHandle == null || mPrimaryContent == null || mSecondaryContent == null) {
            // Fails at inflation, so later methods can use the three child views without null
            // checks.
            throw new IllegalStateException("SplitView needs handle, primaryContent and secondaryContent children");
        }
        mHandle.setOnTouchListener(this);
    }

    public void setOnDragFinishedListener(OnDragFinishedListener listener) {
        mOnDragFinishedListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw screen coordinates are used because the handle moves under the finger, and
        // coordinates relative to the handle would shift with it.
        float position = isHorizontal() ? event.getRawX() : event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragStartPosition = position;
                mDragStartSize = getPrimaryContentSize();
                mDragSize = mDragStartSize;
                // Returning true for the down event is needed to receive the move and up events
                // that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(position);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragTo(position);
                if (mOnDragFinishedListener != null) {
                    mOnDragFinishedListener.onDragFinished(mDragSize);
                }
                return true;
        }
        return false;
    }

    private void dragTo(float position) {
        // For example, with the primary area first, a start size of 300 and the finger moving +50
        // gives 350; with the primary area after the handle it gives 250.
        int delta = (int) (position - mDragStartPosition);
        // Moving the handle towards the secondary side grows the primary content.
        boolean primaryFirst = indexOfChild(mPrimaryContent) < indexOfChild(mHandle);
        mDragSize = setSize(primaryFirst ? mDragStartSize + delta : mDragStartSize - delta);
    }

    /**
     * 设置主区域尺寸(px)，超出可用范围时取边界值
     */
    public void setPrimaryContentSize(int size) {
        setSize(size);
    }

    /**
     * 主区域占满除拖动条外的全部空间
     */
    public void maximizePrimaryContent() {
        setSize(getAvailableSize());
    }

    public void setSecondaryVisibility(int visibility) {
        mSecondaryContent.setVisibility(visibility);
    }

    /**
     * 副区域尺寸：总尺寸减去拖动条和主区域
     */
    public int getSecondaryContentSize() {
        // Before layout the available size is not positive, so the secondary area's current
        // measured size is returned instead.
        if (getAvailableSize() <= 0) {
            return isHorizontal() ? mSecondaryContent.getWidth() : mSecondaryContent.getHeight();
        }
        return Math.max(0, getAvailableSize() - getPrimaryContentSize());
    }

    private int getPrimaryContentSize() {
        LayoutParams params = (LayoutParams) mPrimaryContent.getLayoutParams();
        int size = isHorizontal() ? params.width : params.height;
        // A value of 0 or more is an explicit pixel size; MATCH_PARENT and WRAP_CONTENT are
        // negative, so the current measured size is used for them.
        if (size >= 0) {
            return size;
        }
        return isHorizontal() ? mPrimaryContent.getWidth() : mPrimaryContent.getHeight();
    }

    private int setSize(int size) {
        int available = getAvailableSize();
        // Before layout the available size is 0 or less, so only the lower limit of 0 applies.
        if (available > 0 && size > available) {
            size = available;
        }
        if (size < 0) {
            size = 0;
        }
        LayoutParams primaryParams = (LayoutParams) mPrimaryContent.getLayoutParams();
        LayoutParams secondaryParams = (LayoutParams) mSecondaryContent.getLayoutParams();
        if (isHorizontal()) {
            primaryParams.width = size;
            // A secondary size of 0 with weight 1 makes it take exactly the space that is left
            // after the primary area and the handle.
            secondaryParams.width = 0;
        } else {
            primaryParams.height = size;
            secondaryParams.height = 0;
        }
        primaryParams.weight = 0;
        secondaryParams.weight = 1;
        mPrimaryContent.setLayoutParams(primaryParams);
        mSecondaryContent.setLayoutParams(secondaryParams);
        return size;
    }

    /** 可分配给主、副区域的尺寸 */
    private int getAvailableSize() {
        if (isHorizontal()) {
            // Padding and the handle are taken off; for example a width of 1000, padding of 10 on
            // each side and a 20 px handle leave 960.
            return getWidth() - getPaddingLeft() - getPaddingRight() - mHandle.getWidth();
        }
        return getHeight() - getPaddingTop() - getPaddingBottom() - mHandle.getHeight();
    }

    private boolean isHorizontal() {
        return getOrientation() == HORIZONTAL;
    }
}
