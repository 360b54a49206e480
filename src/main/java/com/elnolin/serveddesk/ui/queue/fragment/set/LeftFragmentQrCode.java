/*
 * Creates the left panel for QR-code queueing and gives both of its texts one colour chosen from
 * the systemColorType argument.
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

public class LeftFragmentQrCode extends Fragment {

    private TextView tv_scanCodeQueue;
    private TextView tv_queueMarquee_default;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.left_fragment_qr_code, container, false);
        tv_scanCodeQueue = viewLayout.findViewById(R.id.tv_scan_code_queue);
        tv_queueMarquee_default = viewLayout.findViewById(R.id.queue_marquee_default);
        Bundle arguments = getArguments();
        // 0 selects white and 1 black; a missing key reads as 0, and other values leave the
        // layout's colours.
        int systemColorType = arguments.getInt("systemColorType");
        switch (systemColorType) {
            case 0:
                setTvColor(Color.WHITE);
                break;
            case 1:
                setTvColor(Color.BLACK);
                break;
            default:
                break;
        }
        return viewLayout;
    }

    /**
     * Both views are looked up earlier in onCreateView, so this must run only after those
     * findViewById calls.
     */
    private void setTvColor(int color) {
        tv_scanCodeQueue.setTextColor(color);
        tv_queueMarquee_default.setTextColor(color);
    }


}
