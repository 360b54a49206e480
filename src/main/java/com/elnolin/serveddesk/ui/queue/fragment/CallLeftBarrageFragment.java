/*
 * Shows the left panel of the queue screen in its barrage form: a child CallBarrageView fragment,
 * a shop QR code and a television background image. The QR code is drawn from the code stored in
 * the shop setting at once, then fetched again from QueueService, saved back and redrawn, with
 * 5000 ms retries on a shared Handler while nothing is cached. An online message is posted once
 * the view exists and an offline message is sent from onDestroy, which also clears pending tasks
 * and nulls the Handler so no new retries start.
 */
package com.elnolin.serveddesk.ui.queue.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elnolin.missile.MissileConsoles;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.model.setting.ShopSetting;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.QueueService;
import com.elnolin.serveddesk.ui.queue.fragment.barrage.CallBarrageView;
import com.elnolin.serveddesk.utils.LoginQrImageCreator;
import com.elnolin.serveddesk.utils.StringUtils;

// 左边排队弹幕展示页面
public class CallLeftBarrageFragment extends Fragment {

    private String mTag;
    /**
     * Non-null only between onViewCreated and onDestroy; the retry paths check it before posting.
     */
    private Handler mHandler;
    private LoginQrImageCreator mQrImageCreator;
    private ShopSetting shopSetting;

    // 餐厅二维码、叫号展示背景
    private ImageView mImvQr, mImvTv;


    /**
     * Retry task, reposted after 5000 ms while the fetch yields nothing and no code is cached.
     */
    private Runnable getQrTask = new Runnable() {
        @Override
        public void run() {
            getShopQrCode();
        }
    };

    private Runnable sendDanMuTask = new Runnable() {
        @Override
        public void run() {
            // With MissileConsoles in LAUNCHED status the online message goes through the
            // application; otherwise the local sendDanMuOnline is used.
            if (MissileConsoles.instance().getConsoleStatus() == MissileConsoles.ConsoleStatus.LAUNCHED) {
                ServedApplication.getInstance().sendDanMuOnlineMsg();
            } else {
                sendDanMuOnline();
            }
        }
    };

    public static CallLeftBarrageFragment getInstance() {
        CallLeftBarrageFragment fragment = new CallLeftBarrageFragment();
        fragment.mTag = "CallLeftBarrageFragment";

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.frag_call_left_barrage, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Handler, shop setting and image creator are set before initViews and getShopQrCode,
        // which use them.
        mHandler = new Handler();
        shopSetting = AppSetting.Shop.getShopSetting(getActivity());
        mQrImageCreator = new LoginQrImageCreator();

        initViews(view);
        getShopQrCode();
        // 弹幕上线消息
        mHandler.post(sendDanMuTask);

    }

    @Override
    public void onResume() {
        super.onResume();
        /**
         * 叫号背景图片初始化
         */
        if (mImvTv == null)
            return;
        int background = AppSetting.CallViewTemplate.getCallViewTemplateSetting(getActivity()).getCallBgType();

        // A background type of 5 selects the light television image and any other value the dark
        // one; it is read again on every resume.
        if (background == 5) {
            mImvTv.setImageResource(R.drawable.ic_television_light);
        } else {
            mImvTv.setImageResource(R.drawable.ic_television_dark);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks are removed before the handler is nulled; a request still in flight then finds it
        // null and schedules no retry.
        mHandler.removeCallbacks(getQrTask);
        mHandler.removeCallbacks(sendDanMuTask);
        mHandler = null;

        ServedApplication.getInstance().sendDanMuOfflineMsg();
    }


    private void initViews(View rootView) {
        //弹幕view
        Fragment barrageFragment = CallBarrageView.getInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frag_container_barrage, barrageFragment, barrageFragment.getTag());
        fragmentTransaction.commit();

        mImvQr = (ImageView) rootView.findViewById(R.id.image_shop_qr);
        mImvTv = (ImageView) rootView.findViewById(R.id.image_tv);
        // A cached code is drawn before the network request starts, so the image is not blank
        // while it waits.
        if (!StringUtils.isBlank(shopSetting.getShopQrCode())) {
            showQrCode(shopSetting.getShopQrCode());
        }

    }

    private void showQrCode(final String result) {
        // runOnUiThread draws at once when already on the UI thread and posts otherwise; this
        // panel draws the code at 200 by 200.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mQrImageCreator.createImage(result, mImvQr, 200, 200);
            }
        });
    }


    private void getShopQrCode() {
        QueueService.getShopQrCode(getActivity(), new RequestCallback<String>() {
            @Override
            public void onResponse(String result) {
                // Any non-null result, even a blank one, is saved and shown. On null or failure it
                // retries every 5000 ms, but only while no code is cached. A fragment already
                // detached from its activity drops the result.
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
                if (StringUtils.isBlank(shopSetting.getShopQrCode()) && mHandler != null) {
                    mHandler.postDelayed(getQrTask, 5000);
                }
            }
        });
    }


    private void sendDanMuOnline() {
    }


}
