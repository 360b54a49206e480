/*
 * Shows the QR code left panel of the queue screen: a shop QR code and a scrolling marquee, in a
 * vertical or horizontal layout picked from the system direction setting. The QR code is drawn
 * from the cached shop setting at once, then fetched from QueueService, saved back and redrawn,
 * with 5000 ms retries on a shared Handler while nothing is cached. The marquee is reloaded on
 * every resume and on ResetMarqueeViewEvent from the default EventBus. onDestroy removes pending
 * retries, nulls the Handler so no new ones start, and unregisters from the bus.
 */
package com.elnolin.serveddesk.ui.queue.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.event.ResetMarqueeViewEvent;
import com.elnolin.serveddesk.model.setting.ShopSetting;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.QueueService;
import com.elnolin.serveddesk.utils.LoginQrImageCreator;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.widget.MarqueeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 横屏或者竖屏二维码可以共用一份页面
 */
public class CallLeftQrCodeFragment extends Fragment {

    private String mTag;
    /**
     * Non-null only between onViewCreated and onDestroy; the retry paths check it before posting.
     */
    private Handler mHandler;
    private LoginQrImageCreator mQrImageCreator;
    private ShopSetting shopSetting;

    // 餐厅二维码、叫号展示背景
    private ImageView mImvQr;
    private MarqueeView mTvMarquee;

    /**
     * Retry task, reposted after 5000 ms by getShopQrCode while the fetch yields nothing and no
     * code is cached.
     */
    private Runnable getQrTask = new Runnable() {
        @Override
        public void run() {
            getShopQrCode();
        }
    };

    public static CallLeftQrCodeFragment getInstance() {
        CallLeftQrCodeFragment fragment = new CallLeftQrCodeFragment();
        fragment.mTag = "CallLeftQrCodeFragment";

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // 系统方向为1时使用竖屏布局
        boolean isVertical = AppSetting.CallViewTemplate.getCallViewTemplateSetting(getActivity())
                .getSystemDirection() == 1;

        View view;
        // Any direction other than 1 gets the horizontal layout. Both layouts must contain
        // image_shop_qr and tv_banner_marquee, since initViews looks them up by those ids.
        if (isVertical) {
            view = inflater.inflate(R.layout.frag_call_left_qr_code_vertical, container, false);
        } else {
            view = inflater.inflate(R.layout.frag_call_left_qr_code, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        // Handler, shop setting and image creator are set before initViews and getShopQrCode,
        // which use them.
        mHandler = new Handler();
        shopSetting = AppSetting.Shop.getShopSetting(getActivity());

        mQrImageCreator = new LoginQrImageCreator();

        initViews(view);
        getShopQrCode();
    }

    /**
     * 获取店二维码信息
     */
    private void getShopQrCode() {
        QueueService.getShopQrCode(getActivity(), new RequestCallback<String>() {
            @Override
            public void onResponse(String result) {
                // Any non-null result, even a blank one, is saved and shown; saving it lets the
                // next start show it from cache at once. A fragment already detached from its
                // activity drops the result.
                if (getActivity() == null) {
                    return;
                }
                if (result != null) {
                    shopSetting.setShopQrCode(result);
                    AppSetting.Shop.add(getActivity(), shopSetting);
                    showQrCode(result);
                } else if (StringUtils.isBlank(shopSetting.getShopQrCode()) && mHandler != null) {
                    mHandler.postDelayed(getQrTask, 5000);
                }
            }

            @Override
            public void onFailure(String msg) {
                super.onFailure(msg);
                // Same rule on failure: a retry happens only while no code is cached and the
                // handler is still set.
                if (StringUtils.isBlank(shopSetting.getShopQrCode()) && mHandler != null) {
                    mHandler.postDelayed(getQrTask, 5000);
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        initMarqueeView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Retries are removed before the handler is nulled; a request still in flight then finds
        // mHandler null and schedules no other.
        mHandler.removeCallbacks(getQrTask);
        mHandler = null;
        EventBus.getDefault().unregister(this);
    }

    private void showQrCode(final String result) {
        // runOnUiThread draws at once when already on the UI thread and posts otherwise; this
        // panel draws the code at 300 by 300.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mQrImageCreator.createImage(result, mImvQr, 300, 300);
            }
        });
    }


    private void initMarqueeView() {
        String marquee = AppSetting.Shop.getShopSetting(getActivity()).getBannerText();
        // Null or empty banner text falls back to the default marquee string; scrolling restarts
        // in either case.
        if (marquee != null && !TextUtils.isEmpty(marquee)) {
            mTvMarquee.setText(marquee);
        } else {
            mTvMarquee.setText(getString(R.string.tv_queue_marquee_default));
        }

        mTvMarquee.startScroll();
    }

    private void initViews(View rootView) {

        mImvQr = (ImageView) rootView.findViewById(R.id.image_shop_qr);
        mTvMarquee = (MarqueeView) rootView.findViewById(R.id.tv_banner_marquee);
        // A cached code is drawn here before the network request in onViewCreated runs, so the
        // panel is not blank while it waits.
        if (!StringUtils.isBlank(shopSetting.getShopQrCode())) {
            showQrCode(shopSetting.getShopQrCode());
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInitMarqueeViewEvent(ResetMarqueeViewEvent event) {
        if (event != null) {
            // INVISIBLE hides and stops the marquee; any other value shows it, and the text is
            // reloaded only when the event asks for a reset.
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
