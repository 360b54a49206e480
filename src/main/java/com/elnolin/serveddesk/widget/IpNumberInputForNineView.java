/*
 * A nine-key pad for typing an address. Each digit key and the point key send their own label text
 * to the registered listener, and the delete key calls its delete callback. The view keeps no
 * input of its own, so the listener has to build and trim the string. Clicks are dropped while no
 * listener is set.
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

/**
 * 九键号码输入栏 -- 类似拨号配件
 */
public class IpNumberInputForNineView extends FrameLayout implements View.OnClickListener {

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
    /**
     * Null until setIpNumberInputForNineListener is called.
     */
    private IpNumberInputForNineListener mListener;

    /**
     * Callback contract: onNumberClick receives one key's text per press, and onDeleteClick
     * signals one backspace.
     */
    public interface IpNumberInputForNineListener {
        void onNumberClick(String number);
        void onDeleteClick();
    }

    public IpNumberInputForNineView(Context context) {
        this(context, null);
    }

    public IpNumberInputForNineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IpNumberInputForNineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Passing this as the root attaches the inflated keys directly to this FrameLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.view_ip_input_for_nine, this);
        // 9键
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
        // .
        mTvNumber_point = (TextView) view.findViewById(R.id.tv_point);
        // 删除
        mImgBtnNumber_delete = (ImageButton) view.findViewById(R.id.imgBtn_number_delete);

        // Runs after every key has been looked up, so each one has a view to attach the listener
        // to.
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
        mImgBtnNumber_delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here, such as a click from another view using this listener, fall through
        // and are ignored.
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
            case R.id.tv_point: {
                // The value sent is whatever the key displays, so the layout's label decides it,
                // for example "7" or ".".
                String number = ((TextView) v).getText().toString();
                onNumberClick(number);
                break;
            }
            case R.id.imgBtn_number_delete:
                onDeleteClick();
                break;
        }
    }

    private void onNumberClick(String number) {
        // An empty label sends nothing.
        if (TextUtils.isEmpty(number) || mListener == null) {
            return;
        }
        mListener.onNumberClick(number);
    }

    private void onDeleteClick() {
        if (mListener == null) {
            return;
        }
        mListener.onDeleteClick();
    }

    /**
     * Replaces any earlier listener; passing null turns the pad's output off.
     */
    public void setIpNumberInputForNineListener(IpNumberInputForNineListener listener) {
        mListener = listener;
    }
}
