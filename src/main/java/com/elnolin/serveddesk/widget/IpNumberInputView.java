/*
 * Turns a fixed on-screen keypad into callbacks for whoever registers an IpNumberInputListener.
 * Construction inflates the keypad layout into this frame, finds the ten digit keys, the point key
 * and the delete, clear and confirm keys, and sends every click to this view's onClick. onClick
 * sorts a click by view id: digit and point keys pass on their own label text, and each of the
 * other three keys maps to its own callback. Each callback path checks for a listener first, so
 * clicks made before setIpNumberInputListener are dropped.
 */
package com.elnolin.serveddesk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elnolin.serveddesk.R;

/*
 * 键盘view
 */

public class IpNumberInputView extends FrameLayout implements View.OnClickListener {

    private TextView mTvNumber_0;
    private TextView mTvNumber_1;
    private TextView mTvNumber_2;
    private TextView mTvNumber_3;
    private TextView mTvNumber_4;
    private TextView mTvNumber_5;
    private TextView mTvNumber_6;
    private TextView mTvNumber_7;
    private TextView mTvNumber_8;
    private TextView mTvNumber_9;
    private TextView mTvNumber_point;
    private ImageButton mImgBtnNumber_delete;
    private TextView mTvNumber_clear;
    private TextView mTvNumber_confirm;

    /**
     * Receives all key events; stays null until setIpNumberInputListener is called, and setting it
     * back to null stops delivery.
     */
    private IpNumberInputListener mListener;

    public interface IpNumberInputListener {
        void onNumberClick(String number);
        void onDeleteClick();
        void onClearClick();
        void onConfirmClick();
    }

    public IpNumberInputView(Context context) {
        this(context, null);
    }

    public IpNumberInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors both end here, so every creation path inflates the
     * keypad and wires its clicks once.
     */
    public IpNumberInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Passing this as root attaches the inflated keys directly under this frame, so the
        // returned view is this frame and the lookups below search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_ip_input, this);
        mTvNumber_0 = (TextView) view.findViewById(R.id.tv_number_0);
        mTvNumber_1 = (TextView) view.findViewById(R.id.tv_number_1);
        mTvNumber_2 = (TextView) view.findViewById(R.id.tv_number_2);
        mTvNumber_3 = (TextView) view.findViewById(R.id.tv_number_3);
        mTvNumber_4 = (TextView) view.findViewById(R.id.tv_number_4);
        mTvNumber_5 = (TextView) view.findViewById(R.id.tv_number_5);
        mTvNumber_6 = (TextView) view.findViewById(R.id.tv_number_6);
        mTvNumber_7 = (TextView) view.findViewById(R.id.tv_number_7);
        mTvNumber_8 = (TextView) view.findViewById(R.id.tv_number_8);
        mTvNumber_9 = (TextView) view.findViewById(R.id.tv_number_9);
        mTvNumber_point = (TextView) view.findViewById(R.id.tv_point);
        mTvNumber_clear = (TextView) view.findViewById(R.id.tv_number_clear);
        mTvNumber_confirm = (TextView) view.findViewById(R.id.tv_number_confirm);
        mImgBtnNumber_delete = (ImageButton) view.findViewById(R.id.imgBtn_number_delete);
        initListener();
    }

    private void initListener() {
        mTvNumber_0.setOnClickListener(this);
        mTvNumber_1.setOnClickListener(this);
        mTvNumber_2.setOnClickListener(this);
        mTvNumber_3.setOnClickListener(this);
        mTvNumber_4.setOnClickListener(this);
        mTvNumber_5.setOnClickListener(this);
        mTvNumber_6.setOnClickListener(this);
        mTvNumber_7.setOnClickListener(this);
        mTvNumber_8.setOnClickListener(this);
        mTvNumber_9.setOnClickListener(this);
        mTvNumber_point.setOnClickListener(this);
        mTvNumber_clear.setOnClickListener(this);
        mTvNumber_confirm.setOnClickListener(this);
        mImgBtnNumber_delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Digit and point keys share one branch because the character sent is read from the key's
        // label, not from its id: a key labelled "7" sends "7". Ids not listed here fall through
        // with no effect.
        switch (v.getId()) {
            case R.id.tv_number_0:
            case R.id.tv_number_1:
            case R.id.tv_number_2:
            case R.id.tv_number_3:
            case R.id.tv_number_4:
            case R.id.tv_number_5:
            case R.id.tv_number_6:
            case R.id.tv_number_7:
            case R.id.tv_number_8:
            case R.id.tv_number_9:
            case R.id.tv_point:
               onNumberClick(((TextView)v).getText().toString());
               break;
            case R.id.imgBtn_number_delete:
               onDeleteClick();
               break;
            case R.id.tv_number_clear:
               onClearClick();
               break;
            case R.id.tv_number_confirm:
               onConfirmClick();
               break;

        }
    }

    private void onNumberClick(String number) {
        // A key whose label text is empty sends nothing, so the listener never receives an empty
        // string.
        if (!TextUtils.isEmpty(number) && null != mListener) mListener.onNumberClick(number);
    }

    private void onDeleteClick() {
        if (null != mListener) mListener.onDeleteClick();
    }

    private void onClearClick() {
        if (null != mListener) mListener.onClearClick();
    }

    private void onConfirmClick() {
        if (null != mListener) mListener.onConfirmClick();
    }

    /**
     * Replaces any earlier listener; only one receiver is kept.
     */
    public void setIpNumberInputListener(IpNumberInputListener listener) {
        this.mListener = listener;
    }
}
