/*
 * Alternates a VideoView and an image Banner: local video files listed in the "video_url"
 * preference play in order, and when the list ends or is empty the banner fades in for 15 seconds
 * per image before video is tried again. Two remote file-list requests, queued on
 * RequestTaskManager, decide which videos to keep. Missing files are downloaded one at a time
 * through DownLoadFilesTask, whose callbacks update the progress text, rewrite the preference and
 * restart playback. EventBus events mute and restore sound during call announcements, hold
 * playback while a full-screen player dialog shows, and rebuild images or refetch videos when
 * settings change. A single-thread scheduler checks every 10 seconds that a video marked as
 * playing still plays.
 */
package com.elnolin.serveddesk.ui.queue.fragment.banner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.tencent.bugly.crashreport.CrashReport;
import com.elnolin.banner.Banner;
import com.elnolin.serveddesk.IFileDownloadListener;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.event.MemberMarketingEvent;
import com.elnolin.serveddesk.event.NotifyVoiceEvent;
import com.elnolin.serveddesk.event.NotifyVoiceFinishedEvent;
import com.elnolin.serveddesk.event.SettingUpdateEvent;
import com.elnolin.serveddesk.event.VideoPlayerDialogEvent;
import com.elnolin.serveddesk.model.FileResVo;
import com.elnolin.serveddesk.network.DownLoadFilesTask;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.network.RequestTaskManager;
import com.elnolin.serveddesk.service.RequestService;
import com.elnolin.serveddesk.utils.PathUtils;
import com.elnolin.serveddesk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 叫号状态主页的视频和就餐推荐
 *
 */
public class CallBannerView extends Fragment implements IFileDownloadListener {
    /**
     * 就餐推荐广告
     */
    private Banner mBanner;
    /**
     * 要轮播展示的图片列表
     */
    private List<String> images = new ArrayList<>();
    /**
     * 全屏播放对话框是否正在显示
     */
    private boolean mFullScreenDialogShowing;
    /**
     * 视频view
     */
    private VideoView mVideoView;
    /**
     * 视频播放 路径
     */
    private List<String> mPlayVideoPathList = new ArrayList<>();

    /**
     * 播放失败的视频集合
     */
    private Set<String> mPlayVideoFailList = new HashSet<>();

    /**
     * 是否有视频播放失败,需要重新下载
     */
    private boolean isDownloadFail;

    /**
     * 正在播放的视频下标
     */
    private int mPlayingVideoIndex = 0;
    /**
     * 需要下载的视频地址列表
     */
    private List<String> mDownloadUrlList = new ArrayList<>();
    /**
     * 已经存在的视频地址列表
     */
    private Set<String> mExitUrlList = new HashSet<>();
    /**
     * 下载视频数量
     */
    private int mDownloadVideoCount;
    /**
     * 重新下载次数
     */
    private int retryDownloadTimes = 0;
    /**
     * 正在播放视频的播放器
     */
    private MediaPlayer mMediaPlayer;
    /**
     * 显示下载进度
     */
    private TextView mTvDownloadProgress;
    /**
     * 定时发送Runnable
     */
    private Handler mHandler;
    /**
     * 音量管理 判断音频是否处于播放状态
     */
    private AudioManager mAudioManager;

    /**
     * Ends the banner period: showBanner and onMemberMarketingEvent post it with a delay on
     * mHandler, and it switches to the UI thread before calling startVideo. Every poster removes
     * it first, so only the latest delay is pending.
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
     * 本地轮播图URL
     */
    private List<String> localUrls;
    /**
     * 远程配置的轮播图URL
     */
    private List<String> remoteUrls;
    /**
     * 就餐推荐广告的URL
     */
    private List<String> marketingUrls;

    /**
     * Kept so onDestroy can cancel a download still in progress.
     */
    private DownLoadFilesTask mDownLoadFilesTask;
    /**
     * 是否正在下载视频
     */
    private volatile boolean isDownloading;
    /**
     * URL given to the running download. The success and error callbacks use this field, not their
     * url argument, to update the lists and the preference.
     */
    private String mDownloadingUrl;

    /**
     * 视频播放重试次数
     */
    private int videoRetryCount = 0;
    /**
     * Set true in playVideo and onPrepared, and false on completion, error and stop. The watchdog
     * thread reads it, so volatile makes writes from the UI thread visible there.
     */
    private volatile boolean isVideoPlaying = false;

    /**
     * 定时检测视频播放状态
     */
    private ScheduledExecutorService mVideoStatusService;
    /**
     * Set only when onStop suspended actual videos, so onResume restarts playback only in that
     * case.
     */
    private boolean isStop;

    public CallBannerView() {
    }

    /**
     * Sets mTag, which getBannerVideoUrl uses as the log tag when its request fails.
     */
    public static CallBannerView getInstance() {
        CallBannerView fragment = new CallBannerView();
        fragment.mTag = "BANNER";
        return fragment;
    }

    public String mTag;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frag_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created on the main thread, so startVideoTask and other posted runnables run on the main
        // looper.
        mHandler = new Handler();
        initView(view);
        // initBanner also installs the video listeners and starts playback from the files already
        // stored. getBannerShopVideo then refreshes the remote list in the background.
        initBanner();
        getBannerShopVideo();
        // Registered after the views exist, because every subscriber below touches mBanner or
        // mVideoView.
        EventBus.getDefault().register(this);
        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        },5000);
        initVideoStatusService();
    }

    private void initVideoStatusService() {
        mVideoStatusService = Executors.newScheduledThreadPool(1);
        // The first check runs 10 s after start and then every 10 s. If the flag says a video
        // plays but the VideoView is not playing, startVideo runs on the UI thread. This restarts
        // playback that stopped without a completion or error callback.
        mVideoStatusService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (isVideoPlaying && mVideoView != null && !mVideoView.isPlaying()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startVideo();
                        }
                    });
                }
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    private void initView(View view) {
        mVideoView = (VideoView) view.findViewById(R.id.video_view);
        mBanner = (Banner) view.findViewById(R.id.image_banner);
        mTvDownloadProgress = (TextView) view.findViewById(R.id.tv_download_progress);
    }


    private void initBanner() {
        // Images come from three sources. The bundled localUrls are used only when both the remote
        // and the marketing lists are empty. Otherwise marketing images come first, followed by
        // remote ones. Example: 2 marketing and 3 remote URLs give 5 images, with the 2 marketing
        // images first.
        localUrls = Arrays.asList(getResources().getStringArray(R.array.url2));
        remoteUrls = ShareHelper.getBannerUrls(ShareHelper.getSp(getActivity()));
        marketingUrls = AppSetting.MemberMarketing.getPicUrl(getActivity());
        //没有设置轮播图显示默认的本地轮播图片
        if ((remoteUrls == null || remoteUrls.size() <= 0) && (marketingUrls == null || marketingUrls.size() <= 0)) {
            images.addAll(localUrls);
        } else {
            images.addAll(marketingUrls);
            if (remoteUrls != null) {
                images.addAll(remoteUrls);
            }
        }
        mBanner.setImages(images);
        // Listeners are installed before the first startVideo, so the first video already reports
        // completion, errors and rendering.
        initVideoView();
    }

    /**
     * 设置视频播放监听
     */
    private void initVideoView() {
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // On normal completion, playback moves to the next path. After the last path the
                // banner is shown, and showBanner resets the index to 0.
                isVideoPlaying = false;
                isDownloadFail = false;
                if ((mPlayingVideoIndex + 1) < mPlayVideoPathList.size()) {
                    mPlayingVideoIndex++;
                    startVideo();
                } else {
                    showBanner();
                }
            }
        });
        // A failed path goes into mPlayVideoFailList and isDownloadFail is set, so the next
        // getBannerShopVideo deletes that file and downloads it again. Playback then moves on
        // exactly as it does on completion.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                isVideoPlaying = false;
                Toast.makeText(getActivity(), R.string.play_video_fail, Toast.LENGTH_LONG).show();
                if (mPlayingVideoIndex < mPlayVideoPathList.size()) {
                    mPlayVideoFailList.add(mPlayVideoPathList.get(mPlayingVideoIndex));
                }
                isDownloadFail = true;
                if ((mPlayingVideoIndex + 1) < mPlayVideoPathList.size()) {
                    mPlayingVideoIndex++;
                    startVideo();
                } else {
                    showBanner();
                }
                // The number of refetches is limited by comparing the counter with the current
                // path count. Example: with 2 paths, only the first two errors trigger
                // getBannerShopVideo.
                if (retryDownloadTimes < mPlayVideoPathList.size()){
                    getBannerShopVideo();
                    retryDownloadTimes ++;
                }
                // Returning true marks the error as handled, so VideoView does not run its own
                // error handling, which would also call the completion listener.
                return true;
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                isVideoPlaying = true;
                // Player kept so pauseVideoVoice and resumeVideoVoice can change its volume later.
                mMediaPlayer = player;
                if (mAudioManager == null) {
                    mAudioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
					
                }
                //当有音频播放的时候静音
                if (mAudioManager.isMusicActive()){
                    mMediaPlayer.setVolume(0,0);
                }
                //监听真正播放
                player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // The banner fades out only when the first video frame is drawn, so the
                        // images stay on screen until video pixels replace them.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            /**
                             * 真正播放再隐藏,防止出现闪一下图片的现象
                             */
                            if (mBanner.getVisibility() == View.VISIBLE) {
                                dismissBanner();
                            }
                        }
                        return true;
                    }
                });
            }
        });
        // Plays whatever files are stored; if none exist, startVideo shows the banner instead.
        mVideoView.requestFocus();
        startVideo();
    }

    /**
     * 开始播放视频
     */
    private void startVideo() {
        // While the full-screen dialog shows, nothing starts. onVideoFullScreenEvent calls
        // startVideo again when the dialog closes.
        if (mFullScreenDialogShowing) {
            return;
        }
        // Cancels a pending banner timeout, so it cannot restart playback partway through this
        // video.
        mHandler.removeCallbacks(startVideoTask);
        // Paths are rebuilt from the preference on every call, so finished downloads and setting
        // changes are picked up. The index is kept across rebuilds and reset to 0 when it falls
        // out of range. Example: index 2 with a new list of 2 paths becomes 0.
        initVideoPath();
        if (mPlayVideoPathList.isEmpty()) {
            mPlayingVideoIndex = 0;
            showBanner();
            return;
        }
        if (mPlayingVideoIndex >= mPlayVideoPathList.size()) {
            mPlayingVideoIndex = 0;
        }
        playVideo();
    }

    /**
     * 播放视频
     */
    private void playVideo() {
        try {
            Uri uri;
            // The stored entry is a local file path produced by PathUtils.getVideoPath, parsed
            // into a Uri.
            uri = Uri.parse(mPlayVideoPathList.get(mPlayingVideoIndex));
            mVideoView.setVideoURI(uri);
            mVideoView.start();
            // Reached only if setVideoURI and start did not throw, so the retry counter resets for
            // the next video.
            videoRetryCount = 0;
            isVideoPlaying = true;
        } catch (final Exception e) {
            isVideoPlaying = false;
            CrashReport.postCatchedException(new Throwable("视频播放错误:", e));
            // A failed start is retried once. Example: on the first failure the count is 0, so the
            // count becomes 1 and playVideo runs again. If that also fails, the count resets, a
            // toast shows, and playback skips to the next path or the banner.
            if (videoRetryCount < 1) {
                videoRetryCount++;
                playVideo();
            } else {
                videoRetryCount = 0;
                Toast.makeText(getActivity(), getString(R.string.play_video_fail) + e.getMessage(), Toast.LENGTH_LONG).show();
                if ((mPlayingVideoIndex + 1) < mPlayVideoPathList.size()) {
                    mPlayingVideoIndex++;
                    startVideo();
                } else {
                    showBanner();
                }
            }
        }
    }

    /**
     * 初始化视频播放路径
     */
    private void initVideoPath() {
        // Cleared first, so each early return leaves an empty list, which startVideo treats as
        // showing the banner.
        mPlayVideoPathList.clear();
        if (getActivity() == null) {
            return;
        }
        String videoRemoteUrls = ShareHelper.getStringValue(ShareHelper.getSp(getActivity()), "video_url");
        if (videoRemoteUrls == null) {
            return;
        }
        // The preference holds URLs joined by "|", as getVideoUrls writes them. Each URL whose
        // file exists is mapped to its local path, and missing files are skipped.
        String[] remoteUrl = videoRemoteUrls.split("\\|");
        if (remoteUrl.length > 0) {
            for (String url : remoteUrl) {
                if (PathUtils.isExitVideo(url)) {
                    String filePath = PathUtils.getVideoPath(url);
                    mPlayVideoPathList.add(filePath);
                }
            }
        }
        // If no stored URL has a file on disk, the stored value is removed.
        if (mPlayVideoPathList.isEmpty()) {
            ShareHelper.clearValue(ShareHelper.getSp(getActivity()), "video_url");
        }
    }

    /**
     * 展示就餐推荐
     */
    private void showBanner() {
        // Returns at once when the banner is already visible, so repeated calls do not restart the
        // timer or the fade.
        if (mBanner.getVisibility() == View.VISIBLE) {
            return;
        }
        // Resets the index so the next round of videos starts from the first path.
        mPlayingVideoIndex = 0;
        mBanner.setVisibility(View.VISIBLE);
        // Alpha starts at 0; the animator below raises it to 1 over 500 ms.
        mBanner.setAlpha(0);
        // Auto-scrolling runs only when there is more than one image to scroll through.
        if (images.size() > 1) {
            mBanner.startAutoPlay();
        } else {
            mBanner.stopAutoPlay();
        }
        mHandler.removeCallbacks(startVideoTask);
        // Video is tried again after 15 s per image. Example: 3 images give 45000 ms. With no
        // images the delay is 0, so the video is tried again immediately.
        mHandler.postDelayed(startVideoTask, images.size() * 15000);
        ValueAnimator mAnimator = ValueAnimator.ofFloat(0, 1f);
        mAnimator.setDuration(500).start();
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                mBanner.setAlpha(value);
            }
        });


    }

    /**
     * 关闭就餐推荐
     */
    private void dismissBanner() {
        // Stops scrolling, then fades alpha from 1 to 0 over 500 ms. The view becomes GONE when
        // the animated value reaches 0, which is the final value of this animator.
        mBanner.stopAutoPlay();
        ValueAnimator mAnimator = ValueAnimator.ofFloat(1f, 0f);
        mAnimator.setDuration(500).start();
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                mBanner.setAlpha(value);
                if (value == 0) {
                    mBanner.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 静音播放
     */
    public void pauseVideoVoice() {
        // Does nothing unless a player was prepared and the view is playing, so a call
        // announcement during the banner does not mute the next video.
        if (mMediaPlayer != null && mVideoView.isPlaying()) {
            mMediaPlayer.setVolume(0, 0);
        }
    }

    /**
     * 恢复视频声音
     */
    public void resumeVideoVoice() {
        // Like pauseVideoVoice, this does nothing unless a video is playing; it then restores full
        // volume on both channels.
        if (mMediaPlayer != null && mVideoView.isPlaying()) {
            mMediaPlayer.setVolume(1f, 1f);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Suspends only when there are video paths. In that case isStop is set, so onResume knows
        // to restart playback.
        if (!mPlayVideoPathList.isEmpty()) {
            mVideoView.suspend();
            isVideoPlaying = false;
            isStop = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts through startVideo, which re-reads the stored paths, and then clears the flag.
        if (isStop) {
            startVideo();
            isStop = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown cancels the download, the pending banner timeout, the banner, the EventBus
        // subscription and the watchdog. shutdownNow also interrupts a watchdog check that is
        // running.
        if (mDownLoadFilesTask != null) {
            mDownLoadFilesTask.cancel(true);
        }
        mHandler.removeCallbacks(startVideoTask);
        mBanner.release();
        EventBus.getDefault().unregister(this);
        if (mVideoStatusService != null) {
            mVideoStatusService.shutdownNow();
            mVideoStatusService = null;
        }
    }

    /**
     * 通知开始播放,需要静音
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyVoiceEvent(NotifyVoiceEvent event) {
        // Delivered on the main thread. It mutes only a video that is already playing.
        Log.d("onNotifyVoiceEvent", "叫号开始");
        pauseVideoVoice();
    }

    /**
     * 通知播放结束,恢复播放
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyVoiceFinishedEvent(NotifyVoiceFinishedEvent event) {
        // Delivered on the main thread. It restores volume only if a video is playing at that
        // moment.
        Log.d("onNotifyVoiceFinished", "叫号结束");
        resumeVideoVoice();
    }

    /**
     * 全屏播放dialog显示
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoFullScreenEvent(VideoPlayerDialogEvent event) {
        if (event != null) {
            // While the dialog shows, the banner timeout is cancelled, the video is suspended and
            // scrolling stops. When the dialog hides, startVideo resumes, starting again from the
            // stored paths.
            mFullScreenDialogShowing = event.isShowing();
            if (mFullScreenDialogShowing) {
                mHandler.removeCallbacks(startVideoTask);
                mVideoView.suspend();
                mBanner.stopAutoPlay();
            } else {
                startVideo();
            }
        }
    }

    /**
     * 如果远程url更新播放新的片子
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingUpdateEvent(SettingUpdateEvent event) {
        // Type 1 refetches the single-video list through getBannerVideoUrl, and type 7 refetches
        // the multi-video list through getBannerShopVideo. Any other type is ignored.
        short type = event.getUpdateType();
        switch (type) {
            //刷新轮播图
            case 1:
                getBannerVideoUrl();
                break;
            //店铺推荐
            case 7:
                getBannerShopVideo();
                break;
        }
    }

    /**
     * 就餐推荐图片显示
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMemberMarketingEvent(MemberMarketingEvent event) {

        // Scrolling stops while the image list is swapped out.
        if (mBanner.getVisibility() == View.VISIBLE) {
            mBanner.stopAutoPlay();
        }
        marketingUrls = event.getValue();
        images.clear();
        // Rebuilds the image list with the same priority as initBanner, using the marketing URLs
        // carried by the event.
        if ((remoteUrls == null || remoteUrls.size() <= 0) && (marketingUrls == null || marketingUrls.size() <= 0)) {
            images.addAll(localUrls);
        } else {
            images.addAll(marketingUrls);
            if (remoteUrls != null) {
                images.addAll(remoteUrls);
            }
        }
        mBanner.setImages(images);
        // When the banner is visible, the timeout is rescheduled for the new image count. Example:
        // 4 images give 60000 ms.
        if (mBanner.getVisibility() == View.VISIBLE) {
            mHandler.removeCallbacks(startVideoTask);
            mHandler.postDelayed(startVideoTask, images.size() * 15000);
        } else {
            mBanner.stopAutoPlay();
        }

    }

    /**
     * 获取店铺推荐广告
     */
    private void getBannerShopVideo() {
        // The preference store comes from the application platform object and is captured for use
        // inside the request callback.
        final SharedPreferences sp = ServedApplication.getInstance().getPlatform().getSp();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Runs inside a task on RequestTaskManager and requests the file list of type "7".
                RequestService.getFileList(getActivity(), "7", new RequestCallback<List<FileResVo>>() {
                    @Override
                    public void onResponse(List<FileResVo> response) {
                        super.onResponse(response);
                        // An empty or null response falls back to the type "1" request in
                        // getBannerVideoUrl.
                        if (response != null && !response.isEmpty()) {
                            List<String> remoteUrl = new ArrayList<>();
                            for (FileResVo fileResVo : response) {
                                remoteUrl.add(fileResVo.getDownloadUrl());
                            }
                            String localVideoUrl = ShareHelper.getStringValue(sp, "video_url");
                            //删掉本地不在线上数据中的视频
                            if (!StringUtils.isEmpty(localVideoUrl)) {
                                // Any stored URL missing from the remote list has its file
                                // deleted. The whole stored value is then cleared and rebuilt
                                // below from mExitUrlList.
                                String[] localUrl = localVideoUrl.split("\\|");
                                for (String local : localUrl) {
                                    if (remoteUrl.contains(local)) continue;
                                    PathUtils.deleteVideo(local);
                                }
                                ShareHelper.clearValue(sp, "video_url");
                            }
                            // Each remote URL is sorted into one of three cases. A file that
                            // exists and did not fail goes to mExitUrlList. A file that exists but
                            // failed during the last playback is deleted and queued for download.
                            // A missing file is queued for download. The contains checks stop
                            // repeated calls from queuing a URL twice.
                            for (String videoUrl : remoteUrl) {
                                if (PathUtils.isExitVideo(videoUrl)) {
                                    if (isDownloadFail && mPlayVideoFailList.contains(PathUtils.getVideoPath(videoUrl))) {
                                        /**
                                         * 删除本地文件  重新下载
                                         */
                                        if (!mDownloadUrlList.contains(videoUrl)) {
                                            mDownloadUrlList.add(videoUrl);
                                        }
                                        PathUtils.deleteVideo(videoUrl);
                                        continue;
                                    }
                                    mExitUrlList.add(videoUrl);
                                    continue;
                                }
                                if (!mDownloadUrlList.contains(videoUrl)) {
                                    mDownloadUrlList.add(videoUrl);
                                }
                            }
                            // The failure set has now been used, so it is reset for the next round
                            // of playback.
                            mPlayVideoFailList.clear();
                            isDownloadFail = false;
                            // Files already present are stored at once, so playback can use them
                            // while downloads continue. onDownloadSuccess adds each new file
                            // later.
                            ShareHelper.setStringValue(sp, "video_url", getVideoUrls(mExitUrlList));
                            if (!mDownloadUrlList.isEmpty()) {
                                // Total number of downloads, used for the "n of total" progress
                                // text.
                                mDownloadVideoCount = mDownloadUrlList.size();
                                downloadVideo();
                            } else {
                                // With nothing to download, playback restarts on the UI thread
                                // from the stored files.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startVideo();
                                    }
                                });
                            }
                        } else {
                            getBannerVideoUrl();
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        super.onFailure(msg);
                        // A failed type "7" request also falls back to the type "1" request.
                        getBannerVideoUrl();
                    }
                });
            }
        };
        RequestTaskManager.getInstance().addTask(task);
    }

    /**
     * Joins the set with "|" and adds no trailing separator. An empty set gives an empty string.
     * Example: a set of a and b gives "a|b", in the set's iteration order.
     */
    private String getVideoUrls(Set<String> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {

            sb.append(iterator.next());
            if (iterator.hasNext()) {
                sb.append("|");
            }
        }
        Log.d("getVideoUrls",sb.toString());
        return sb.toString();
    }

    private void getBannerVideoUrl() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final SharedPreferences sp = ServedApplication.getInstance().getPlatform().getSp();
                // Requests the file list of type "1". Only the first entry of the response is
                // used, so this path keeps a single video.
                RequestService.getFileList(getActivity(), "1", new RequestCallback<List<FileResVo>>() {
                    @Override
                    public void onResponse(List<FileResVo> response) {
                        super.onResponse(response);
                        String localVideoUrl = ShareHelper.getStringValue(sp, "video_url");
                        // Defaults to an empty array, so clearVideos deletes nothing when there is
                        // no stored value.
                        String[] localUrl = {};
                        String oldLocalVideoUrl = null;
                        if (localVideoUrl != null) {
                            localUrl = localVideoUrl.split("\\|");
                            if (localUrl.length != 0) {
                                // The first stored URL counts as the previous video when checking
                                // whether the video changed.
                                oldLocalVideoUrl = localUrl[0];
                            }
                        }
                        // With no data, all local videos are deleted and the preference is
                        // cleared.
                        if (response == null || response.size() <= 0) {
                            clearVideos(sp, localUrl);
                        } else {
                            // The download queue is replaced by the first response entry.
                            mDownloadUrlList.clear();
                            FileResVo resVo = response.get(0);
                            mDownloadUrlList.add(resVo.getDownloadUrl());
                            // The entry is used only if applyTo is 2, 3, 6 or 7 and status is 1.
                            // Otherwise the local videos are cleared, just as for an empty
                            // response.
                            if (!(resVo.getApplyTo() == 2 || resVo.getApplyTo() == 3 || resVo.getApplyTo() == 6 || resVo.getApplyTo() == 7) || resVo.getStatus() != 1) {
                                clearVideos(sp, localUrl);
                            } else {
                                // When the file already exists, it becomes the only stored URL. If
                                // it differs from the previous one, playback restarts and the old
                                // file is deleted. Either way the queue is emptied, because
                                // nothing needs downloading.
                                if (PathUtils.isExitVideo(mDownloadUrlList.get(0))) {
                                    ShareHelper.setStringValue(sp, "video_url", mDownloadUrlList.get(0));
                                    if (!mDownloadUrlList.get(0).equals(oldLocalVideoUrl)) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startVideo();

                                            }
                                        });
                                        PathUtils.deleteVideo(oldLocalVideoUrl);
                                    }
                                    mDownloadUrlList.clear();
                                } else {
                                    //只保留一份当前播放那一份
                                    for (String url : localUrl) {
                                        PathUtils.deleteVideo(url);
                                    }
                                    ShareHelper.clearValue(sp, "video_url");
                                    downloadVideo();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A failed request is only logged; stored videos and the queue stay as
                        // they are.
                        Log.e(mTag, "getFileList video Exception" + msg);
                    }
                });
            }
        };
        RequestTaskManager.getInstance().addTask(task);
    }

    /**
     * 清除本地视频及保存的视频地址
     *
     * @param sp
     * @param localUrl
     */
    private void clearVideos(SharedPreferences sp, String[] localUrl) {
        // Deletes the file of each given URL, then removes the stored list.
        for (String url : localUrl) {
            PathUtils.deleteVideo(url);
        }
        ShareHelper.clearValue(sp, "video_url");
    }

    /**
     * 下载视频
     */
    private synchronized void downloadVideo() {
        // An empty queue means all downloads are done: the progress text is hidden and playback
        // restarts from the first path.
        if (mDownloadUrlList.isEmpty()) {
            mTvDownloadProgress.setText("");
            mTvDownloadProgress.setVisibility(View.GONE);
            mPlayingVideoIndex = 0;
            startVideo();
            return;
        }
        // Only one download runs at a time. Later calls return here, and the queue continues from
        // the success and error callbacks, which clear the flag and call again.
        if (isDownloading) return;
        isDownloading = true;
        mDownLoadFilesTask = new DownLoadFilesTask(CallBannerView.this);
        // Always downloads the head of the queue. Both callbacks remove it, so the next call takes
        // the following URL.
        mDownloadingUrl = mDownloadUrlList.get(0);
        mDownLoadFilesTask.execute(mDownloadingUrl, PathUtils.getVideoPath(mDownloadingUrl));
    }


    @Override
    public void onDownloadStart() {
        try {
            // getActivity() returns null once the fragment is detached, and the resulting
            // exception is caught below, so a late callback only prints a stack trace.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvDownloadProgress.setVisibility(View.VISIBLE);
                    // Arguments are percent, current number and total. The current number is total
                    // minus remaining plus 1. Example: total 3 and 3 remaining give 1, and 1
                    // remaining gives 3. An empty queue shows the total.
                    mTvDownloadProgress.setText(String.format(getString(R.string.video_update_downloading), 0, mDownloadUrlList.size() == 0 ? mDownloadVideoCount : mDownloadVideoCount - mDownloadUrlList.size() + 1, mDownloadVideoCount));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressUpdate(String url, String path, final int progress) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvDownloadProgress.setVisibility(View.VISIBLE);
                    // Same numbering as onDownloadStart, with the reported percent in place of 0.
                    mTvDownloadProgress.setText(String.format(getString(R.string.video_update_downloading), progress, (mDownloadUrlList.size() == 0 ? mDownloadVideoCount : mDownloadVideoCount - mDownloadUrlList.size() + 1), mDownloadVideoCount));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    public void onDownloadSuccess(String url, String path) {

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before downloadVideo, which would otherwise return
                    // early. The file is added to mExitUrlList, removed from the queue and written
                    // to the preference before the next download starts.
                    isDownloading = false;
                    mExitUrlList.add(mDownloadingUrl);
                    mDownloadUrlList.remove(mDownloadingUrl);
                    ShareHelper.setStringValue(ServedApplication.getInstance().getPlatform().getSp(), "video_url", getVideoUrls(mExitUrlList));
                    downloadVideo();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDownloadError(String url, String path) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After an error the partial file is deleted and the URL is dropped from the
                    // queue without a retry. The error text stays until the next download's start
                    // callback or the empty queue replaces it.
                    isDownloading = false;
                    mTvDownloadProgress.setText(R.string.err_msg_video_download_fial);
                    PathUtils.deleteVideo(mDownloadingUrl);
                    mDownloadUrlList.remove(mDownloadingUrl);
                    downloadVideo();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
