/*
 * Shows the default left panel of the queue screen: a banner child fragment above a scrolling
 * marquee line. The marquee text comes from the shop's banner text setting, falls back to a
 * default string, and is reloaded and restarted on every resume. Between onViewCreated and
 * onDestroy the fragment listens on the default EventBus for ResetMarqueeViewEvent, which either
 * hides and stops the marquee or shows it and, on request, reloads it.
 */
package com.elnolin.serveddesk.ui.queue.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.event.ResetMarqueeViewEvent;
import com.elnolin.serveddesk.ui.queue.fragment.banner.CallBannerView;
import com.elnolin.serveddesk.widget.MarqueeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述 传统叫号模板左边默认的模板
 */

public class CallLeftDefaultFragment extends Fragment {

    private MarqueeView mTvMarquee;


    private String mTag;

    public static CallLeftDefaultFragment getInstance() {

        CallLeftDefaultFragment fragment = new CallLeftDefaultFragment();
        fragment.mTag = "CallLeftDefaultFragment";

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_call_left_defalut, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so banner text saved while the screen was away shows when it
        // returns.
        initMarqueeView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View view) {

        mTvMarquee = (MarqueeView) view.findViewById(R.id.tv_banner_marquee);
        // The banner is a child fragment, so it is created and destroyed along with this one.
        Fragment bannerFragment = CallBannerView.getInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.view_banner, bannerFragment, bannerFragment.getTag());
        transaction.commit();

    }


    private void initMarqueeView() {
        String marquee = AppSetting.Shop.getShopSetting(getActivity()).getBannerText();
        // A null or empty banner text falls back to the tv_queue_marquee_default string; scrolling
        // restarts in either case.
        if (marquee != null && !TextUtils.isEmpty(marquee)) {
            mTvMarquee.setText(marquee);
        } else {
            mTvMarquee.setText(getString(R.string.tv_queue_marquee_default));
        }

        mTvMarquee.startScroll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInitMarqueeViewEvent(ResetMarqueeViewEvent event) {
        if (event != null) {
            // INVISIBLE hides and stops scrolling; any other visibility shows the marquee, and
            // only a reset flag reloads the text and restarts scrolling.
            if (event.getVisibility() == View.INVISIBLE) {
                mTvMarquee.setVisibility(View.INVISIBLE);
                mTvMarquee.stopScroll();
            } else {
                mTvMarquee.setVisibility(View.VISIBLE);

                if (event.isReset()) {
                    initMarqueeView();
                }
            }
        }
    }
}
