/*
 * Creates the default left panel and colours its marquee text from the systemColorType argument: 0
 * gives white, 1 gives black, and anything else keeps the layout's own colour.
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

public class LeftFragmentDefault extends Fragment {
    private int systemColorType;
    private TextView tv_queue_marquee_default;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.left_fragment_default, container, false);

        Bundle arguments = getArguments();
         // Kept in a field because the text view is looked up and coloured later in onViewCreated,
         // which the fragment framework calls after onCreateView returns.
         systemColorType = arguments.getInt("systemColorType");
        return viewLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tv_queue_marquee_default = view.findViewById(R.id.tv_queue_marquee_default);
        // A missing argument reads as 0 and so gives white.
        switch (systemColorType) {
            case 0:
                tv_queue_marquee_default.setTextColor(Color.WHITE);
                break;
            case 1:
                tv_queue_marquee_default.setTextColor(Color.BLACK);
                break;
            default:
                break;
        }
    }


}
