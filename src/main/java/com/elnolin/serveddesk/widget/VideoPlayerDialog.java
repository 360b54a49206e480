/*
 * Runs a full-screen, non-cancelable loop that alternates local videos with an image banner. show
 * calls startVideo, which reloads the '|'-separated video list from shared preferences and plays
 * the entry at mPlayingVideoIndex. Completion or error moves to the next entry until the list runs
 * out; showBanner then fades the banner in and posts startVideoTask after 15 seconds per image to
 * start again from the first video. A prepared video fades the banner out. Banner images are
 * marketing URLs then remote URLs, else a local resource array, and a MemberMarketingEvent from
 * EventBus rebuilds them.
 */
package com.elnolin.serveddesk.widget;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.elnolin.banner.Banner;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.event.MemberMarketingEvent;
import com.elnolin.serveddesk.ui.queue.QueueCallerActivity;
import com.elnolin.serveddesk.utils.ContextUtils;
import com.elnolin.serveddesk.utils.PathUtils;
import com.elnolin.serveddesk.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoPlayerDialog extends Dialog {

    private QueueCallerActivity activity;

    private VideoView mVideoView;
    private Banner mBanner;
    private List<String> localUrls;
    private List<String> remoteUrls;
    private List<String> marketingUrls;

    // 存放要播放的视频
    private List<String> mPlayVideoPathList = new ArrayList<>();
    // 放正在播放的视频的索引
    private int mPlayingVideoIndex = 0;
    /**
     * Holds the current banner images, rebuilt in place by initBanner and onMemberMarketingEvent;
     * its size sets how long the banner stays up.
     */
    private List<String> images = new ArrayList<>();

    private Handler mHandler;

    /**
     * Posted with a delay from showBanner and onMemberMarketingEvent to leave the banner and try
     * the videos again; startVideo cancels any pending copy first.
     */
    private Runnable startVideoTask = new Runnable() {
        @Override
        public void run() {
            startVideo();
        }
    };

    public VideoPlayerDialog(@NonNull Context context) {
        super(context, R.style.video_dialog);
        // The cast means the dialog can only be built from a QueueCallerActivity, since any other
        // context throws ClassCastException. The activity is kept so events can be ignored once it
        // is finishing.
        activity = (QueueCallerActivity) context;
        setContentView(R.layout.dialog_video_player);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Zero decor padding with MATCH_PARENT on both axes makes the dialog fill the screen.
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mBanner = (Banner) findViewById(R.id.image_banner);
        initBanner();
        mHandler = new Handler();
        // Paired with the unregister call in release.
        EventBus.getDefault().register(this);
    }

    private void initBanner() {
        // The local resource array is used only when both the remote and marketing lists are null
        // or empty. For example, no remote URLs and two marketing URLs give a two-image banner.
        localUrls = Arrays.asList(getContext().getResources().getStringArray(R.array.url2));
        remoteUrls = ShareHelper.getBannerUrls(ShareHelper.getSp(getContext()));
        marketingUrls = AppSetting.MemberMarketing.getPicUrl(getContext());
        if ((remoteUrls != null && remoteUrls.size() > 0) || (marketingUrls != null && marketingUrls.size() > 0)) {
            if (marketingUrls != null) {
                images.addAll(marketingUrls);
            }
            if (remoteUrls != null) {
                images.addAll(remoteUrls);
            }
        } else {
            images.addAll(localUrls);
        }
        mBanner.setImages(images);
        initVideoView();
    }

    private void initVideoView() {
        // After the toast, playback moves on just as after a normal completion. Returning true
        // marks the error as handled, so VideoView neither shows its error dialog nor calls the
        // completion listener.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastUtils.showLongToastSafe(getContext().getString(R.string.video_fail));
                if (mPlayingVideoIndex < mPlayVideoPathList.size()) {
                    startVideo();
                } else {
                    showBanner();
                }
                return true;
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The banner fades out only once a video is ready, so it stays up while the video
                // loads.
                if (mBanner.getVisibility() == View.VISIBLE) {
                    dismissBanner();
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // mPlayingVideoIndex already points past the video that just ended, so this test
                // asks whether more entries remain.
                if (mPlayingVideoIndex < mPlayVideoPathList.size()) {
                    startVideo();
                } else {
                    showBanner();
                }
            }
        });
        mVideoView.requestFocus(); // 选择取得焦点
    }

    /**
     * 播放视频
     */
    private void startVideo() {
        // The list is reloaded on every call, so changes to the stored preference take effect
        // between videos. If the list has shrunk below the index, playback wraps to the first
        // entry.
        mHandler.removeCallbacks(startVideoTask);
        initVideoPath();
        if (mPlayVideoPathList.isEmpty()) {
            //如果没有可播的视频，将索引至0
            mPlayingVideoIndex = 0;
            showBanner();
            return;
        }
        if (mPlayingVideoIndex >= mPlayVideoPathList.size()) {
            mPlayingVideoIndex = 0;
        }
        try {
            Uri videoUri = Uri.parse(mPlayVideoPathList.get(mPlayingVideoIndex));
            mVideoView.setVideoURI(videoUri);
            mVideoView.start();
            // After start, the index points to the next entry; a failing setVideoURI or start
            // leaves it unchanged. For example, with two paths, index 0 plays the first and
            // becomes 1, then plays the second and becomes 2. The next completion fails the 2 < 2
            // test and shows the banner.
            mPlayingVideoIndex++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 淡入
     */
    private void showBanner() {
        // When the banner is already up, the method only schedules the next video attempt.
        if (mBanner.getVisibility() == View.VISIBLE) {
            // 如果已经显示直接返回
            // 每次显示满最后一张
            mHandler.postDelayed(startVideoTask, images.size() * 15000);
            return;
        }
        // 将视屏索引至0
        mPlayingVideoIndex = 0;
        mBanner.setVisibility(View.VISIBLE);
        // Starts fully transparent and fades to opaque over 500 ms through the animator below.
        mBanner.setAlpha(0.0f);
        if (images.size() > 1) {// 多图开始自动轮播
            mBanner.startAutoPlay();
        } else {
            mBanner.stopAutoPlay();
        }
        // 每次显示满最后一张
        mHandler.removeCallbacks(startVideoTask);
        // For example, three images keep the banner up for 45000 ms before startVideoTask runs,
        // and an empty image list posts it with no delay.
        mHandler.postDelayed(startVideoTask, images.size() * 15000);
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(500).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float alpha = (Float) animation.getAnimatedValue();
                mBanner.setAlpha(alpha);
            }
        });
    }

    /**
     * 淡出
     */
    private void dismissBanner() {
        // 停止当前
        mBanner.stopAutoPlay();
        // Auto-play stops at once, but the banner stays visible until the fade reaches alpha 0. It
        // then becomes GONE, so later visibility checks treat it as hidden.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(500).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float alpha = (Float) animation.getAnimatedValue();
                mBanner.setAlpha(alpha);
                if (alpha == 0.0f) {
                    mBanner.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Rebuilds mPlayVideoPathList from the 'video_url' preference, split on '|', which is escaped
     * because split takes a regex. Only entries that PathUtils.isExitVideo accepts are kept,
     * mapped through getVideoPath; for example, 'a|b' where only b passes gives one path. When
     * none pass, the stored value is cleared.
     */
    private void initVideoPath() {
        mPlayVideoPathList.clear();
        String videoUrls = ShareHelper.getStringValue(ShareHelper.getSp(ContextUtils.getContext()), "video_url");
        if (videoUrls == null) {
            return;
        }
        String[] result = videoUrls.split("\\|");
        if (result.length > 0) {
            for (String s : result) {
                if (PathUtils.isExitVideo(s)) {
                    mPlayVideoPathList.add(PathUtils.getVideoPath(s));
                }
            }
        }
        if (mPlayVideoPathList.isEmpty()) {
            //没有要播放的文件，直接清空
            ShareHelper.clearValue(ShareHelper.getSp(ContextUtils.getContext()),
                    "video_url");
        }
    }

    @Override
    public void show() {
        // The dialog is shown before playback starts, so the first video or the banner fade runs
        // on a visible window.
        super.show();
        //开始播放
        startVideo();
    }

    /**
     * Cancels the pending restart, suspends the video and stops banner rotation, but keeps the
     * EventBus subscription, which only release drops.
     */
    public void stop() {
        mHandler.removeCallbacks(startVideoTask);
        mVideoView.suspend();
        mBanner.stopAutoPlay();
    }

    public void release() {
        mHandler.removeCallbacks(startVideoTask);
        mBanner.release();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMemberMarketingEvent(MemberMarketingEvent event) {
        // Events that arrive after the host activity starts finishing are ignored. Only the
        // marketing list is replaced; the remote and local lists keep the values read in
        // initBanner.
        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }
        if (mBanner.getVisibility() == View.VISIBLE) {
            mBanner.stopAutoPlay();
        }
        marketingUrls = event.getValue();
        images.clear();
        if ((remoteUrls != null && remoteUrls.size() > 0) || (marketingUrls != null && marketingUrls.size() > 0)) {
            if (marketingUrls != null) {
                images.addAll(marketingUrls);
            }
            if (remoteUrls != null) {
                images.addAll(remoteUrls);
            }
        } else {
            images.addAll(localUrls);
        }
        mBanner.setImages(images);
        // When the banner is visible, auto-play (several images) and the countdown restart with
        // the new image count. Otherwise auto-play stays off until showBanner.
        if (mBanner.getVisibility() == View.VISIBLE) {
            if (images.size() > 1) {// 多图开始自动轮播
                mBanner.startAutoPlay();
            }
            mHandler.removeCallbacks(startVideoTask);
            mHandler.postDelayed(startVideoTask, images.size() * 15000);
        } else {
            mBanner.stopAutoPlay();
        }
    }
}
