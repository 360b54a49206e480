/*
 * Startup screen that asks the server whether this device should run as the calling screen, then
 * pulls voice settings, voice files, banner images and the banner video before opening the main
 * screen. onCreate builds the loading view and the failure box, then getCallingFlag either logs
 * out and opens the prompt screen or starts initSettings. initSettings queues one task that calls
 * the four get* methods in a fixed order, and each method skips its request while the failure box
 * is visible. Apart from the Ignore button, only the video request, directly or after a download,
 * reaches onInitFinished and the main screen. mSp and mDownloadUrl are shared between the request
 * callbacks and the download callbacks.
 */
package com.elnolin.serveddesk.ui.served;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elnolin.serveddesk.IFileDownloadListener;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.model.FileResVo;
import com.elnolin.serveddesk.network.DownLoadFilesTask;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.network.RequestTaskManager;
import com.elnolin.serveddesk.service.RequestService;
import com.elnolin.serveddesk.utils.NetWorkUtils;
import com.elnolin.serveddesk.utils.PathUtils;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.utils.ToastUtils;
import com.elnolin.serveddesk.widget.LoadingView;
import com.elnolin.serveddesk.widget.MessageBox;

import java.util.ArrayList;
import java.util.List;

public class ServedUpdateActivity extends Activity implements IFileDownloadListener {

    /**
     * Shown at creation and on each settings pass, reused to show download progress, and hidden
     * only when the failure box appears.
     */
    private LoadingView mLoadingView;
    /**
     * Shared failure dialog; while it is visible every get* method skips its request, so a failure
     * reported before a later request starts stops that request.
     */
    private MessageBox mUpdateFailBox;
    private SharedPreferences mSp;
    /**
     * URL of the first video entry from the server, written by the video response and read by
     * downloadVideo and the download callbacks.
     */
    private String mDownloadUrl;
    private static final String TAG = "ServedUpdateActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Preferences that hold the banner URL list and the "video_url" key written by this
        // screen.
        mSp = ServedApplication.getInstance().getPlatform().getSp();
        initView();
        init();
    }

    private void initView() {
        mLoadingView = (LoadingView) findViewById(R.id.view_loading);
        mLoadingView.setText(getString(R.string.login_progress_msg)).show();
        FrameLayout mMainLayout = (FrameLayout) findViewById(R.id.activity_update);
        mUpdateFailBox = new MessageBox(LayoutInflater.from(this), mMainLayout, ServedApplication
                .getInstance());
        // Cancel is labelled retry and reruns the whole settings pass; Confirm is labelled ignore
        // and opens the main screen with whatever settings are already stored.
        mUpdateFailBox.init(getString(R.string.alert), getString(R.string.update_setting_fail))
                .setCancel(getString(R.string.retry))
                .setConfirm(getString(R.string.ignore))
                .setCancelButtonEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUpdateFailBox.hide();
                        initSettings();
                    }
                })
                .setConfirmButtonEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mUpdateFailBox.hide();
                        toMainActivity();
                    }
                });
    }

    private void init() {
        // Only the calling-flag check starts here; settings are fetched only after it answers 1.
        getCallingFlag();
    }

    /**
     * 校验当前是否是叫号屏，非叫号屏则跳转到说明界面
     */
    private void getCallingFlag() {
        RequestService.getCallingFlag(this, new RequestCallback<Integer>() {
            @Override
            public void onResponse(Integer result) {
                // Only the value 1 continues to the settings; any other value clears the login and
                // opens the prompt screen.
                if(result == 1) {
                    initSettings();
                }else {
                    toPromptActivity();
                    ShareHelper.logout(ShareHelper.getSp(ServedUpdateActivity.this));
                }
                Log.e(TAG, "getCallingFlag onResponse" + result);
            }

            @Override
            public void onFailure(String errMsg) {
                // No navigation happens on failure, so the loading view stays up with a toast and
                // the stored login cleared.
                ShareHelper.logout(ShareHelper.getSp(ServedUpdateActivity.this));
                ToastUtils.showLongToastSafe(R.string.get_calling_flag_error);
                Log.e(TAG, "getCallingFlag Exception" + errMsg);
            }
        });
    }

    /**
     * 从服务器拉取设置，完成后跳转到主界面
     */
    private void initSettings() {
        // Posted to the UI thread because this method is reached both from a button click and from
        // a request callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.setText(getString(R.string.login_progress_msg)).show();
            }
        });

        // With no network the failure box shows at once; its Retry button runs this check again.
        if(! NetWorkUtils.isNetworkActive(this)) {
            showUpdateFailDlg(getString(R.string.no_network_text));
        } else {
            // The four calls run in this order inside one task on the task manager; the results
            // arrive in each method's callbacks.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    getPlayVoiceConfig();
                    getVoiceSetting("2");
                    getBannerImageUrl();
                    getBannerVideoUrl();
                }
            };
            RequestTaskManager.getInstance().addTask(task);
        }
    }

    /**
     * 获取语音播报设置
     */
    private void getPlayVoiceConfig() {
        // Guard shared by all four get* methods: no request starts while a failure is on screen.
        if (mUpdateFailBox == null || !mUpdateFailBox.isShow()) {
            RequestService.getPlayVoiceConfig(this);
        }
    }

    /**
     * 拉取指定类型的语音文件
     * @param voiceType
     */
    private void getVoiceSetting(final String voiceType) {
        if (mUpdateFailBox == null || !mUpdateFailBox.isShow()) {
            // Success only logs; failure shows the failure box with the audio message.
            RequestService.getVoiceSetting(this, voiceType, new RequestCallback<Boolean>() {
                @Override
                public void onResponse(Boolean result) {
                    Log.e(TAG, "getVoiceSetting success , type = " + voiceType);
                }

                @Override
                public void onFailure(String errMsg) {
                    showUpdateFailDlg(getString(R.string.update_audio_file_fail));
                    Log.e(TAG, "getVoiceSetting  Exception" + errMsg + " , type = " + voiceType);
                }
            });
        }
    }

    /**
     * 获取首页待机滚动图片
     */
    private void getBannerImageUrl(){
        if (mUpdateFailBox == null || !mUpdateFailBox.isShow()) {
            RequestService.getFileList(this, "0", new
                    RequestCallback<List<FileResVo>>() {
                @Override
                public void onResponse(List<FileResVo> result) {
                    super.onResponse(result);
                    // A non-empty list replaces the stored banners with each entry's download URL
                    // in server order; null or empty clears them.
                    if(result != null && result.size() > 0) {
                        List<String> bannerUrls = new ArrayList<String>();
                        for (final FileResVo fileRes : result) {
                            String bannerUrl = fileRes.getDownloadUrl();
                            bannerUrls.add(bannerUrl);
                        }
                        ShareHelper.setBannerUrl(mSp, bannerUrls);
                    }else {
                        //清空首页的瀑布广告
                        ShareHelper.clearBannerUrls(mSp);
                    }
                }

                @Override
                public void onFailure(String errMsg) {
                    showUpdateFailDlg(getString(R.string.update_banner_image_fail));
                    Log.e(TAG, "getFileList pic Exception" + errMsg );
                }
            });
        }
    }

    /**
     * 获取首页视频文件
     */
    private void getBannerVideoUrl(){
        if (mUpdateFailBox == null || !mUpdateFailBox.isShow()) {
            RequestService.getFileList(this, "1", new
                    RequestCallback<List<FileResVo>>() {
                @Override
                public void onResponse(List<FileResVo> result) {
                    super.onResponse(result);
                    if(result != null && result.size() > 0) {
                        // Only the first entry is used; a list of three videos still yields just
                        // index 0.
                        FileResVo fileRes = result.get(0);
                        mDownloadUrl = fileRes.getDownloadUrl();
                        String oldUrl = ShareHelper.getStringValue(mSp, "video_url");
                        // The video is used only when applyTo is odd and status is 1; for example
                        // applyTo 3 with status 1 passes, applyTo 2 falls to the else branch and
                        // the old file is deleted.
                        if ( (fileRes.getApplyTo() % 2 == 1) && (fileRes.getStatus() == 1)  ) {
                            //判断文件是否存在
                            if(PathUtils.isExitVideo(mDownloadUrl) ) {
                                //视频文件存在
                                ShareHelper.setStringValue(mSp, "video_url", mDownloadUrl);
                                // The file already exists on disk, so no download is needed before
                                // opening the main screen.
                                onInitFinished();
                            } else {
                                //视频文件不存在，先删除旧视频文件，然后下载新的视频文件
                                PathUtils.deleteVideo(oldUrl);
                                // Cleared before the download so the key only holds a URL again
                                // once onDownloadSuccess writes it.
                                ShareHelper.clearValue(mSp, "video_url");
                                // From here the main screen is reached only through
                                // onDownloadSuccess, or at once if the URL is blank.
                                downloadVideo();
                            }
                        }else {
                            //视频不可用，删除旧视频文件
                            PathUtils.deleteVideo(oldUrl);
                            ShareHelper.clearValue(mSp, "video_url");
                            onInitFinished();
                        }
                    } else {
                        //服务器上没有视频文件，清空播放列表
                        String oldUrl = ShareHelper.getStringValue(mSp, "video_url");
                        PathUtils.deleteVideo(oldUrl);
                        ShareHelper.clearValue(mSp, "video_url");
                        onInitFinished();
                    }

                }

                @Override
                public void onFailure(String errMsg) {
                    showUpdateFailDlg(getString(R.string.update_video_fail));
                    Log.e(TAG, "getFileList video Exception" + errMsg );
                }
            });
        }
    }

    @Override
    public void onDownloadStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress text starts at 0 and takes one integer from the format string.
                mLoadingView.setText(String.format(getString(R.string.video_update_downloading), 0));
            }
        });
    }

    @Override
    public void onProgressUpdate(String url, String path, final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.setText(String.format(getString(R.string.video_update_downloading),
                        progress));
            }
        });
    }

    @Override
    public void onDownloadSuccess(String url, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // video_url is written only once the file is on disk, either here or when it
                // already existed. A screen destroyed meanwhile opens no main screen.
                ShareHelper.setStringValue(mSp, "video_url", mDownloadUrl);
                if (isDestroyed()) {
                    return;
                }
                onInitFinished();
            }
        });
    }

    @Override
    public void onDownloadError(String url, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The file for this URL is deleted after a failed download, and the failure box
                // offers retry or ignore.
                PathUtils.deleteVideo(mDownloadUrl);
                showUpdateFailDlg(getString(R.string.update_video_fail));
            }
        });
    }

    /**
     * Every path that finishes a settings pass goes through here to the main screen.
     */
    private void onInitFinished() {
        toMainActivity();
    }


    private void downloadVideo() {
        // A blank URL means nothing to download, so the flow moves straight to the main screen.
        if (StringUtils.isBlank(mDownloadUrl)) {
            onInitFinished();
            return;
        }
        // A new task is made for each download, with this screen as the listener that gets the
        // onDownload* callbacks.
        DownLoadFilesTask mDownLoadFilesTask = new DownLoadFilesTask(this);
        mDownLoadFilesTask.execute(mDownloadUrl, PathUtils.getVideoPath(mDownloadUrl));
    }

    private void showUpdateFailDlg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.hide();
                // The loading view is always hidden, but the message is set only if the box is not
                // already visible, so the first failure's text stays.
                if (mUpdateFailBox != null && !mUpdateFailBox.isShow()) {
                    mUpdateFailBox.setMessage(msg);
                    mUpdateFailBox.show();
                }
            }
        });
    }

    private void toMainActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ServedUpdateActivity.this, ServedMainActivity.class);
                startActivity(intent);
                // Finishing removes this screen so Back does not return to it; the prompt screen
                // does the same.
                ServedUpdateActivity.this.finish();
            }
        });
    }

    private void toPromptActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(ServedUpdateActivity.this, PromptActivity.class));
                ServedUpdateActivity.this.finish();
            }
        });
    }

    /**
     * Only delegates; onDownloadSuccess checks isDestroyed itself before opening the main screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
