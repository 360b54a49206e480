/*
 * Builds the default right panel, a table of four desk rows, each with a label, a queue text and
 * number texts, and colours it from two arguments. onCreateView only stores callColorType and
 * systemColorType. onViewCreated then looks up every text view and applies the number colours and
 * the general text colour. The two colouring passes touch separate views, so neither overwrites
 * the other.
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

public class RightFragmentDefault extends Fragment {
    /**
     * Rows 11 to 14 are the four desk rows; the set_num and desk_num views carry numbers coloured
     * by callColorType, and the rest take the system colour.
     */
    private TextView tv_shopName, tv_smallDesk11, tv_smallDeskQueue11, tv_mDesk12, tv_mDeskQueue12, tv_bigDesk13, tv_bigDeskQueue13, tv_otherDesk14,
            tv_otherDeskQueue14, tv_setNum11, tv_smallDeskNum11, tv_setNum12, tv_mDeskNum12, tv_setNum13, tv_bigDeskNum13, tv_setNum14, tv_otherDeskNum14;
    /**
     * Selects one of four number colour pairs, 0 to 3; it is read from the arguments in
     * onCreateView and used in onViewCreated.
     */
    private int callColorType;
    /**
     * 0 means white and 1 black for the non-number text; any other value leaves the layout
     * colours.
     */
    private int systemColorType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.right_fragment_default, container, false);
        Bundle arguments = getArguments();
        callColorType = arguments.getInt("callColorType");
        systemColorType = arguments.getInt("systemColorType");
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tv_shopName = view.findViewById(R.id.shop_name_1);
        tv_setNum11 = view.findViewById(R.id.set_num_11);
        tv_smallDesk11 = view.findViewById(R.id.small_desk_11);
        tv_smallDeskNum11 = view.findViewById(R.id.small_desk_num_11);
        tv_smallDeskQueue11 = view.findViewById(R.id.small_desk_queue_11);
        tv_setNum12 = view.findViewById(R.id.set_num_12);
        tv_mDesk12 = view.findViewById(R.id.m_desk_12);
        tv_mDeskNum12 = view.findViewById(R.id.m_desk_num_12);
        tv_mDeskQueue12 = view.findViewById(R.id.m_desk_queue_12);
        tv_setNum13 = view.findViewById(R.id.set_num_13);
        tv_bigDesk13 = view.findViewById(R.id.big_desk_13);
        tv_bigDeskNum13 = view.findViewById(R.id.big_desk_num_13);
        tv_bigDeskQueue13 = view.findViewById(R.id.big_desk_queue_13);
        tv_setNum14 = view.findViewById(R.id.set_num_14);
        tv_otherDesk14 = view.findViewById(R.id.other_desk_14);
        tv_otherDeskNum14 = view.findViewById(R.id.other_desk_num_14);
        tv_otherDeskQueue14 = view.findViewById(R.id.other_desk_queue_14);
        // Must follow the findViewById calls above, because both colouring methods write through
        // these fields.
        setNumColor();
        setSystemColor();
    }

    private void setSystemColor() {
        switch (systemColorType) {
            case 0:
                systemColor(Color.WHITE);
                break;
            case 1:
                systemColor(Color.BLACK);
                break;
            default:
                break;
        }
    }

    /**
     * Covers the shop name and each row's label and queue text, but none of the number views.
     */
    private void systemColor(int systemColor) {
        tv_shopName.setTextColor(systemColor);
        tv_smallDesk11.setTextColor(systemColor);
        tv_smallDeskQueue11.setTextColor(systemColor);

        tv_mDesk12.setTextColor(systemColor);
        tv_mDeskQueue12.setTextColor(systemColor);

        tv_bigDesk13.setTextColor(systemColor);
        tv_bigDeskQueue13.setTextColor(systemColor);

        tv_otherDesk14.setTextColor(systemColor);
        tv_otherDeskQueue14.setTextColor(systemColor);
    }


    /**
     * Each case passes a pair of fixed ARGB colours; an unlisted type such as 4 leaves the numbers
     * in the layout's colours, and a missing argument reads as 0.
     */
    private void setNumColor() {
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
            default:
                break;
        }
    }

    /**
     * The first colour goes to set_num 11, 13 and 14; the second goes to set_num 12 and to all
     * four desk number views.
     */
    private void setColor(int color1, int color2) {
        tv_setNum11.setTextColor(color1);
        tv_setNum13.setTextColor(color1);
        tv_setNum14.setTextColor(color1);
        tv_setNum12.setTextColor(color2);
        tv_smallDeskNum11.setTextColor(color2);
        tv_mDeskNum12.setTextColor(color2);
        tv_bigDeskNum13.setTextColor(color2);
        tv_otherDeskNum14.setTextColor(color2);
    }
}
