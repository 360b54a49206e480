/*
 * Plays a stored video and falls back to a fading image banner when there is no video, when
 * playback ends or when it fails. On view creation it registers for events, fills the banner from
 * saved URLs or a built-in array, wires the VideoView listeners and tries the video. Once the
 * player is prepared the banner fades out; when the banner fades in, a delayed task tries the
 * video again. videoPath, mMediaPlayer and isStop carry state between these callbacks and the
 * lifecycle methods, and call events mute and unmute the video.
 */
package com.elnolin.serveddesk.ui.served.fragment;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.VideoView;

import com.elnolin.banner.Banner;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.event.NotifyVoiceEvent;
import com.elnolin.serveddesk.event.NotifyVoiceFinishedEvent;
import com.elnolin.serveddesk.utils.PathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 图片轮播fragment
 */

public class ServedBannerFragment extends Fragment {
    private VideoView mVideoView;
    private Banner mBanner;
    private MediaPlayer mMediaPlayer;
    /**
     * Filled once in initBanner; its size decides whether the banner auto-plays and how long it
     * stays before the video is retried.
     */
    private List<String> images = new ArrayList<>();
    public String mTag;//Fragment的tag
    private Handler mHandler;
    private boolean isStop;

    public static ServedBannerFragment getInstance() {
        ServedBannerFragment f = new ServedBannerFragment();
        f.mTag = "BANNER";
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister in onDestroy; the two @Subscribe methods below receive call
        // events only while registered.
        EventBus.getDefault().register(this);
        mHandler = new Handler();
        initView(view);
        initBanner();
    }

    private void initView(View view) {
        mVideoView = (VideoView) view.findViewById(R.id.video_view);
        mBanner = (Banner) view.findViewById(R.id.image_banner);
    }


    private void initBanner() {
        List<String> defaultImages = Arrays.asList(getResources().getStringArray(R.array.url2));
        List<String> bannerUrls = ShareHelper.getBannerUrls(ShareHelper.getSp(getActivity()));
        // Saved URLs are used only when the list is non-null and non-empty; otherwise the
        // string-array resource is shown.
        if (bannerUrls != null && bannerUrls.size() > 0) {
            images.addAll(bannerUrls);//bannerServerd list
        } else {
            images.addAll(defaultImages);
        }
        mBanner.setImages(images);
        //set video
        initVideoView();
    }


    /**
     * 初始化
     */
    private void initVideoView() {
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                showBanner();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getActivity(), R.string.play_video_fail,
                        Toast.LENGTH_LONG).show();
                showBanner();
                // Returning true marks the error as handled, so the VideoView does not go on to
                // its own error dialog and completion callback; showBanner has already switched to
                // the images.
                return true;
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Kept so the volume can be changed later; it stays null until the first video is
                // prepared, which the voice methods check.
                mMediaPlayer = mp;
                dismissBanner();
            }
        });
        mVideoView.requestFocus();
        startVideo();
    }

    /**
     * 开始播放
     */
    private void startVideo() {
        // videoPath is cleared when the stored video is gone, so a removed video is not retried.
        initVideoPath();
        if (videoPath == null) {
            showBanner();
        } else {
            try {
                Uri mUri = Uri.parse(videoPath);
                mVideoView.setVideoURI(mUri);
                mVideoView.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    String videoPath = null;

    private void initVideoPath() {
        String video_url = ShareHelper.getStringValue(ShareHelper.getSp(getActivity()), "video_url");//读取是否存在视频
        // When PathUtils accepts the stored value as an existing video, the path it resolves is
        // played; otherwise the saved key is removed.
        if (PathUtils.isExitVideo(video_url)) {
            videoPath = PathUtils.getVideoPath(video_url);
        } else {
            videoPath = null;
            ShareHelper.clearValue(ShareHelper.getSp(getActivity()), "video_url");//清空
        }
    }

    private void showBanner() {
        // Calls made while the banner is already visible do nothing, so a second completion or
        // error queues no second video restart.
        if (mBanner.getVisibility() != View.VISIBLE) {
            mBanner.setVisibility(View.VISIBLE);
            // Starting at alpha 0 lets the animator fade the banner in instead of showing it at
            // full opacity first.
            mBanner.setAlpha(0F);
            if (images.size() > 1) {
                mBanner.startAutoPlay();
            } else {
                mBanner.stopAutoPlay();
            }
            // The banner stays 15 seconds per image before the video is tried again; for example,
            // 3 images give 45000 ms.
            mHandler.postDelayed(startVideoTask, images.size() * 15000);
            ValueAnimator animatorStart = ValueAnimator.ofFloat(0f, 1.0f);
            animatorStart.setDuration(500).start();
            animatorStart.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Float value = (Float) valueAnimator.getAnimatedValue();
                    mBanner.setAlpha(value);
                }
            });
        }
    }

    private void dismissBanner() {
        // Auto-play stops at once; the fade sets the banner to GONE when alpha reaches 0 at the
        // end of the 500 ms animation.
        mBanner.stopAutoPlay();
        ValueAnimator animatorStart = ValueAnimator.ofFloat(1f, 0.0f);
        animatorStart.setDuration(500).start();
        animatorStart.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float value = (Float) valueAnimator.getAnimatedValue();
                mBanner.setAlpha(value);
                if (value == 0) {
                    mBanner.setVisibility(View.GONE);
                }
            }
        });
    }

    public void pauseVideoVoice() {
        if (mMediaPlayer != null) {
            // Only a playing video is muted; setVolume(0, 0) silences both channels without
            // pausing playback.
            if (mVideoView.isPlaying()) {
                mMediaPlayer.setVolume(0, 0);
            }
        }
    }

    public void resumeVideoVoice() {
        if (mMediaPlayer != null) {
            // Restores full volume on both channels, again only while playing.
            if (mVideoView.isPlaying()) {
                mMediaPlayer.setVolume(1, 1);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Suspends only when a video was set up, and drops a pending replay. isStop makes onResume
        // start it again.
        if (videoPath != null) {
            mHandler.removeCallbacks(startVideoTask);
            mVideoView.suspend();
            isStop = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isStop is true only after onStop suspended a video, so the first resume after creation
        // does not start playback a second time.
        if (isStop) {
            startVideo();
            isStop = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending banner-to-video switch so it cannot run after the fragment is destroyed.
        mHandler.removeCallbacks(startVideoTask);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Scheduled by showBanner and cancelled in onStop and onDestroy; it re-enters startVideo on
     * the activity's UI thread.
     */
    private Runnable startVideoTask = new Runnable() {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startVideo();
                }
            });
        }
    };

    /**
     * Delivered on the main thread when a number announcement starts, so the video is muted while
     * the number is spoken.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyVoiceEvent(NotifyVoiceEvent event) {
        Log.d("onNotifyVoiceEvent", "叫号开始");
        pauseVideoVoice();
    }

    /**
     * Unmutes the video once the announcement has finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyVoiceFinishedEvent(NotifyVoiceFinishedEvent event) {
        Log.d("onNotifyVoiceFinished", "叫号结束");
        resumeVideoVoice();
    }

}
