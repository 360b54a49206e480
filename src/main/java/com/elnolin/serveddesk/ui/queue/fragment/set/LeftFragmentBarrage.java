/*
 * Builds the left panel for barrage mode, choosing its icon and text colour from integers in the
 * fragment arguments. The arguments must be set before the view is created, because onCreateView
 * reads them directly.
 */
package com.elnolin.serveddesk.ui.queue.fragment.set;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolin.serveddesk.R;

public class LeftFragmentBarrage extends Fragment {

    private TextView whatEat;
    private TextView scanCodeWhatEat;
    private ImageView televisionIcon;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.left_fragment_barrage, container, false);
        whatEat = viewLayout.findViewById(R.id.what_eat);
        scanCodeWhatEat = viewLayout.findViewById(R.id.scan_code_what_eat);
        televisionIcon = viewLayout.findViewById(R.id.icon_television);
        Bundle arguments = getArguments();
        // Bundle.getInt returns 0 for a missing key, so an absent systemColorType gives white
        // text.
        int systemColorType = arguments.getInt("systemColorType");
        int callBgType = arguments.getInt("callBgType");
        // Only background type 5 uses the light icon; every other value, including a missing one
        // that reads as 0, uses the dark icon.
        if (callBgType == 5) {
            televisionIcon.setImageResource(R.drawable.ic_television_light);
        } else {
            televisionIcon.setImageResource(R.drawable.ic_television_dark);
        }
        switch (systemColorType) {
            case 0:
                setTvColor(Color.WHITE);
                break;
            case 1:
                setTvColor(Color.BLACK);
                break;
            // Other colour types keep whatever colour the layout declares.
            default:
                break;
        }
        return viewLayout;
    }
    private void setTvColor(int color) {
        whatEat.setTextColor(color);
        scanCodeWhatEat.setTextColor(color);
    }
}
