/*
 * Colours the text of the right_fragment_three layout of the queue-calling screen from two
 * integers passed in the fragment's arguments. onCreateView inflates the layout and reads
 * callColorType and systemColorType. onViewCreated binds every TextView and then runs two colour
 * passes. setCallColor turns callColorType into a pair of colours for setColor, which colours the
 * queue and desk views. setSystemColor turns systemColorType into white or black for the header
 * and desk-type views. No text is set here, only colours.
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
 * @see: 叫号屏置右三
 */

public class RightFragmentThree extends Fragment {
    /**
     * Header views that only systemColor colours; the call-colour pair never reaches them.
     */
    private TextView tv_queueDeskNum2;
    private TextView tv_queueNum2;
    private TextView tv_shopName;
    private TextView queueNum3;// 本桌排号
    private TextView deskType;//桌型

    /**
     * This group and the desk and queue groups below all take their colour from setColor.
     */
    private TextView smallQueueNum31;
    private TextView mQueueNum32;
    private TextView bigQueueNum33;
    private TextView smallQueueNum21;
    private TextView smallQueueDeskNum21;
    private TextView otherQueuNum34;

    private TextView smallDesk21;
    private TextView smallDeskNum21;
    private TextView mDesk22;
    private TextView mDeskNum22;
    private TextView bigDesk23;
    private TextView bigDeskNum23;
    private TextView otherDesk24;
    private TextView otherDeskNum24;
    private TextView mQueueNum22;
    private TextView bigQueueNum23;
    private TextView otherQueueNum24;


    private TextView mQueueDeskNum22;
    private TextView bigQueueDeskNum23;
    private TextView otherQueueDeskNum24;

    /**
     * Read from the arguments; 0 to 3 pick a colour pair in setCallColor, and any other value
     * leaves the colours from the layout.
     */
    private int callColorType;//自定义使用的颜色结构
    /**
     * 0 gives white and 1 gives black; any other value keeps the colours from the layout.
     */
    private int systemColorType;//系统文字颜色
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments() must return a Bundle, so the fragment has to be created with arguments; a
        // missing key reads as 0, which picks the first colour pair and white text.
        View view = inflater.inflate(R.layout.right_fragment_three, container, false);
        Bundle bundle = getArguments();
        callColorType = bundle.getInt("callColorType");
        systemColorType = bundle.getInt("systemColorType");
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Binding must come before the colour passes, because setColor and systemColor use every
        // field; an id absent from the layout leaves a field null and its setTextColor call
        // throws.
        super.onViewCreated(view, savedInstanceState);
        tv_queueDeskNum2 = (TextView) view.findViewById(R.id.queue_desk_num_2);
        tv_queueNum2 = (TextView) view.findViewById(R.id.queue_num_2);
        tv_shopName = (TextView) view.findViewById(R.id.shop_name_2);

        queueNum3 = (TextView) view.findViewById(R.id.queue_num_3);
        deskType = (TextView) view.findViewById(R.id.desk_style);

        smallQueueNum31 = (TextView) view.findViewById(R.id.small_queue_num_31);
        mQueueNum32 = (TextView) view.findViewById(R.id.m_queue_num_32);
        bigQueueNum33 = (TextView) view.findViewById(R.id.big_queue_num_33);
        smallQueueNum21 = (TextView) view.findViewById(R.id.small_queue_num_21);
        smallQueueDeskNum21 = (TextView) view.findViewById(R.id.small_queue_desk_num_21);
        otherQueuNum34 = (TextView) view.findViewById(R.id.other_queue_num_34);

        smallDesk21 = (TextView) view.findViewById(R.id.small_desk_21);
        smallDeskNum21 = (TextView) view.findViewById(R.id.small_desk_num_21);
        mDesk22 = (TextView) view.findViewById(R.id.m_desk_22);
        mDeskNum22 = (TextView) view.findViewById(R.id.m_desk_num_22);
        bigDesk23 = (TextView) view.findViewById(R.id.big_desk_23);
        bigDeskNum23 = (TextView) view.findViewById(R.id.big_desk_num_23);
        otherDesk24 = (TextView) view.findViewById(R.id.other_desk_24);
        otherDeskNum24 = (TextView) view.findViewById(R.id.other_desk_num_21);

        mQueueNum22 = (TextView) view.findViewById(R.id.m_queue_num_22);
        bigQueueNum23 = (TextView) view.findViewById(R.id.big_queue_num_23);
        otherQueueNum24 = (TextView) view.findViewById(R.id.other_queue_num_24);

        mQueueDeskNum22 = (TextView) view.findViewById(R.id.small_queue_desk_num_22);
        bigQueueDeskNum23 = (TextView) view.findViewById(R.id.big_queue_desk_num_23);
        otherQueueDeskNum24 = (TextView) view.findViewById(R.id.other_queue_desk_num_24);

        // The two passes touch disjoint sets of views, so their order does not change the result.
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
    /**
     * Applies one colour to the five header and desk-type views.
     */
    private void systemColor(int color){
        tv_queueNum2.setTextColor(color);
        tv_queueDeskNum2.setTextColor(color);
        tv_shopName.setTextColor(color);
        deskType.setTextColor(color);
        queueNum3.setTextColor(color);
    }

    private void setCallColor() {
        // Example: callColorType 2 passes the parsed "#ffE7A634" as lowColor and "#ffC60008" as
        // highColor, so mQueueNum22 gets the second and the other nineteen views get the first.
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
     * Nineteen views take lowColor; only mQueueNum22 takes highColor.
     */
    private void setColor(int lowColor,int highColor) {//叫号数字，人数，提示，小中大等桌号颜色
        smallQueueNum31.setTextColor(lowColor);
        mQueueNum32.setTextColor(lowColor);
        bigQueueNum33.setTextColor(lowColor);
        smallQueueNum21.setTextColor(lowColor);
        smallQueueDeskNum21.setTextColor(lowColor);
        otherQueuNum34.setTextColor(lowColor);

        mDesk22.setTextColor(lowColor);
        smallDesk21.setTextColor(lowColor);
        smallDeskNum21.setTextColor(lowColor);
        mDeskNum22.setTextColor(lowColor);
        bigDesk23.setTextColor(lowColor);
        bigDeskNum23.setTextColor(lowColor);
        otherDesk24.setTextColor(lowColor);
        otherDeskNum24.setTextColor(lowColor);
        otherQueueDeskNum24.setTextColor(lowColor);
        bigQueueDeskNum23.setTextColor(lowColor);
        mQueueDeskNum22.setTextColor(lowColor);

        otherQueueNum24.setTextColor(lowColor);
        bigQueueNum23.setTextColor(lowColor);


        mQueueNum22.setTextColor(highColor);

    }
}
