/*
 * Shows recommended dish images in a horizontal strip that scrolls by itself, and fetches new
 * images on every resume and every five minutes after the view is created. loadData sends the
 * request through QueueService, and a non-empty answer goes to showData. showData rebuilds the
 * shared path list and the adapter on the UI thread, then calls startAutoScrolling. A background
 * Timer posts moveScrollView to the main-thread handler, and that method nudges the strip by one
 * pixel each tick. The view must be created before any load answers, because showData uses
 * horizontalScrollView and the timer uses the handler that onViewCreated sets.
 */
package com.elnolin.serveddesk.ui.queue.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.model.socketmessage.RecommendVo;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.QueueService;
import com.elnolin.serveddesk.ui.queue.fragment.instance.HorizontalScrollViewAdapter;
import com.elnolin.serveddesk.ui.queue.fragment.instance.ImageHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows recommended dish images in an auto-scrolling strip and reloads them on resume and every
 * five minutes.
 */
public class CallLeftInstanceFragment extends Fragment {

    private String mTag;
    private Timer scrollTimer = null;
    private TimerTask scrollerSchedule;
    /**
     * The last position moveScrollView asked the strip to reach, or 0 after a jump back; it is
     * compared with the real offset to find the end.
     */
    private int scrollPos = 0;
    private ImageHorizontalScrollView horizontalScrollView;
    /**
     * The adapter keeps this same list instance, not a copy, so clearing it in showData also
     * changes what the current adapter sees until the new adapter is set.
     */
    private List<String> imgPathList = new ArrayList<>();
    private List<RecommendVo.DataBean> dataBeen = new ArrayList<>();
    /**
     * Created in onViewCreated on the main thread, so every runnable posted to it runs on the UI
     * thread.
     */
    Handler handler;
    // reloads the recommended dishes every five minutes
    Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            loadData();
            // The task posts itself again after each load, so the five-minute cycle keeps going
            // until onDestroy removes it.
            handler.postDelayed(this, 5 * 60 * 1000);
        }
    };
    HorizontalScrollViewAdapter adapter;

    /**
     * mTag is set here, not in the arguments, so a fragment the framework recreates through the
     * no-arg constructor has no mTag.
     */
    public static CallLeftInstanceFragment getInstance() {
        CallLeftInstanceFragment fragment = new CallLeftInstanceFragment();
        fragment.mTag = "CallRecommendInstanceView";
        return fragment;
    }

    public CallLeftInstanceFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.frag_recommend_instance, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler();
        initView(view);
        // onResume does the first load, so the first periodic reload comes five minutes later.
        handler.postDelayed(reloadTask, 5 * 60 * 1000);

    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData() {
        // Each call sends a new request; onResume and reloadTask can both start one, and their
        // answers may arrive in any order.
        QueueService.loadRecommendMenus(this.getActivity(), new RequestCallback<List<RecommendVo.DataBean>>() {
            @Override
            public void onResponse(List<RecommendVo.DataBean> response) {
                super.onResponse(response);
                // On a null or empty response, and on failure, the strip keeps the images it
                // already shows.
                if (response != null && !response.isEmpty()) {
                    showData(response);
                }
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
            }
        });
    }

    private void showData(final List<RecommendVo.DataBean> response) {
        // The list and the view are rebuilt on the UI thread whatever thread the callback arrives
        // on. Each response replaces the list, so overlapping loads show no image twice. Nothing is
        // shown once the fragment has left its activity.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment can leave its activity between posting this
                // runnable and running it.
                if (getActivity() == null) {
                    return;
                }
                dataBeen.clear();
                dataBeen.addAll(response);
                imgPathList.clear();
                for (int i = 0; i < dataBeen.size(); i++) {
                    // The paths keep the order of the response, so the strip shows the dishes in
                    // the order the server sent them.
                    String imgPath = dataBeen.get(i).getImagePath();
                    imgPathList.add(imgPath);
                }
                // A new adapter is built for every response; the old one is simply replaced.
                adapter = new HorizontalScrollViewAdapter(getActivity(), imgPathList);
                horizontalScrollView.setAdapter(getActivity(), adapter);
                startAutoScrolling();
            }
        });

    }

    private void initView(View view) {
        // The cast needs the layout's imageHorizontalScrollView to be an
        // ImageHorizontalScrollView, or it throws ClassCastException.
        horizontalScrollView = (ImageHorizontalScrollView) view.findViewById(R.id.imageHorizontalScrollView);
    }

    private void startAutoScrolling() {
        // The timer is created once. Later reloads only swap the adapter and the running scroll
        // continues.
        if (scrollTimer == null) {
            scrollTimer = new Timer();
            // Drops a task that was left without a timer before the new one is made.
            if (scrollerSchedule != null) {
                scrollerSchedule.cancel();
                scrollerSchedule = null;
            }
            scrollerSchedule = new TimerTask() {
                @Override
                public void run() {
                    // The view is read and scrolled on the UI thread only.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            moveScrollView();
                        }
                    });
                }
            };
            // The first tick comes after 30 ms, then one tick every 42 ms, each moving 1px. That
            // is about 24 px per second.
            scrollTimer.schedule(scrollerSchedule, 30, 42);
        }
    }

    private void moveScrollView() {
        // When the view did not reach the last requested position, the end was hit and it jumps
        // back to 0. E.g. stuck at 500 with 501 requested resets. scrollPos 1 is exempt so the
        // first step after a reset is not read as the end.
        if (scrollPos > horizontalScrollView.getScrollX() && scrollPos != 1) {
            horizontalScrollView.smoothScrollTo(0, 0);
            scrollPos = 0;
        } else {
            // Steps from the real offset, not from scrollPos, so a smooth scroll that is still
            // running does not add up into larger jumps.
            scrollPos = horizontalScrollView.getScrollX() + 1;
            horizontalScrollView.smoothScrollTo(scrollPos, 0);
        }
    }

    // 关闭水平滚动
    private void cancelAutoScroll() {
        // Both are nulled so startAutoScrolling can create a fresh timer later.
        if (scrollTimer != null) {
            // A cancelled Timer can never schedule again, so it is replaced rather than reused.
            scrollTimer.cancel();
            scrollTimer = null;
        }
        if (scrollerSchedule != null) {
            scrollerSchedule.cancel();
            scrollerSchedule = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the scroll timer and the pending reload so neither touches the view after
        // destruction.
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
        if (scrollerSchedule != null) {
            scrollerSchedule.cancel();
            scrollerSchedule = null;
        }
        handler.removeCallbacks(reloadTask);
    }
}
