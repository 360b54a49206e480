/*
 * Creates the left panel for the recommendation mode and sets one text view's colour from the
 * systemColorType argument, all within onCreateView.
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

public class LeftFragmentInstance extends Fragment {


    private TextView textView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.left_fragment_instance, container, false);

        Bundle arguments = getArguments();
        // Requires arguments to be set; a missing key reads as 0, which means white text, and
        // values other than 0 or 1 leave the layout colour.
        int  systemColorType = arguments.getInt("systemColorType");
        textView = viewLayout.findViewById(R.id.tv_rec);
        switch (systemColorType) {
            case 0:
                textView.setTextColor(Color.WHITE);
                break;
            case 1:
                textView.setTextColor(Color.BLACK);
                break;
            default:
                break;
        }
        return viewLayout;

    }
}
