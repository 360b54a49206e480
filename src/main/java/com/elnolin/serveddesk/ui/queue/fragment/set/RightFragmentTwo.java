/*
 * Colours the text of the right_fragment_two layout the same way RightFragmentThree colours its
 * own layout, but for fewer views. onCreateView inflates the layout and reads callColorType and
 * systemColorType from the arguments. onViewCreated binds eleven TextViews and then runs
 * setCallColor and setSystemColor. The first maps the type to a low/high colour pair, and the
 * second maps its type to white or black for the three header views.
 */
package com.elnolin.serveddesk.ui.queue.fragment.set;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnolin.serveddesk.R;

/**
 * 叫号屏界面设置右二
 */

public class RightFragmentTwo extends Fragment {
    /**
     * Header views that only systemColor colours.
     */
    private TextView tv_queueDeskNum2;
    private TextView tv_queueNum2;
    private TextView tv_shopName;
    /**
     * The desk fields below are bound to the layout's queue_num and queue_desk_num ids, not to
     * desk ids.
     */
    private TextView smallDesk21;
    private TextView smallDeskNum21;
    private TextView mDesk22;
    private TextView mDeskNum22;

    private TextView bigDesk23;
    private TextView bigDeskNum23;
    private TextView otherDesk24;
    private TextView otherDeskNum24;

    /**
     * 0 to 3 pick a colour pair in setCallColor; any other value leaves the colours from the
     * layout.
     */
    private int callColorType;//自定义使用的颜色结构
    /**
     * 0 gives white and 1 gives black; any other value keeps the colours from the layout.
     */
    private int systemColorType;//系统文字颜色
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments() must return a Bundle, so this fragment needs arguments at creation; a
        // missing key reads as 0, which picks the first pair and white text.
        View view = inflater.inflate(R.layout.right_fragment_two, container, false);
        Bundle bundle = getArguments();
        callColorType = bundle.getInt("callColorType");
        systemColorType = bundle.getInt("systemColorType");
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every field is used by the colour methods below, so each id must exist in
        // right_fragment_two or setTextColor throws on a null view.
        tv_queueDeskNum2 = (TextView) view.findViewById(R.id.queue_desk_num_2);
        tv_queueNum2 = (TextView) view.findViewById(R.id.queue_num_2);
        tv_shopName = (TextView) view.findViewById(R.id.shop_name_2);

        smallDesk21 = (TextView) view.findViewById(R.id.small_queue_num_21);
        smallDeskNum21 = (TextView) view.findViewById(R.id.small_queue_desk_num_21);
        mDesk22 = (TextView) view.findViewById(R.id.m_queue_num_22);
        mDeskNum22 = (TextView) view.findViewById(R.id.small_queue_desk_num_22);
        bigDesk23 = (TextView) view.findViewById(R.id.big_queue_num_23);
        bigDeskNum23 = (TextView) view.findViewById(R.id.big_queue_desk_num_23);
        otherDesk24 = (TextView) view.findViewById(R.id.other_queue_num_24);
        otherDeskNum24 = (TextView) view.findViewById(R.id.other_queue_desk_num_24);

        // The header views and the call-colour views do not overlap, so the order of these two
        // passes does not matter.
        setCallColor();
        setSystemColor();
    }

    private void setSystemColor(){
        switch (systemColorType){
            case 0:
                systemColor(Color.WHITE);
                break;
            case 1:
                systemColor(Color.BLACK);
                break;
        }
    }
    private void systemColor(int color){
        tv_queueNum2.setTextColor(color);
        tv_queueDeskNum2.setTextColor(color);
        tv_shopName.setTextColor(color);
    }
    private void setCallColor() {
        // Example: callColorType 0 passes "#ff07ad1f" as lowColor and "#ffCC0000" as highColor, so
        // mDesk22 gets the second colour and the other seven views get the first.
        switch (callColorType) {
            case 0:
                setColor(Color.parseColor("#ff07ad1f"), Color.parseColor("#ffCC0000"));
                break;
            case 1:
                setColor(Color.parseColor("#ffD5C57E"), Color.parseColor("#ffD3443E"));
                break;
            case 2:
                setColor(Color.parseColor("#ffE7A634"), Color.parseColor("#ffC60008"));
                break;
            case 3:
                setColor(Color.parseColor("#ff34861b"), Color.parseColor("#ffc5cf65"));
                break;
        }
    }

    /**
     * Only mDesk22 takes highColor; the seven other views take lowColor.
     */
    private void setColor(int lowColor,int highColor) {

        mDesk22.setTextColor(highColor);
        smallDesk21.setTextColor(lowColor);
        smallDeskNum21.setTextColor(lowColor);
        mDeskNum22.setTextColor(lowColor);
        bigDesk23.setTextColor(lowColor);
        bigDeskNum23.setTextColor(lowColor);
        otherDesk24.setTextColor(lowColor);
        otherDeskNum24.setTextColor(lowColor);
    }
}
