/*
 * Refreshes the shop's settings from the server before the queue-calling screen opens. onCreate
 * reads which part to refresh (updateType, -1 for everything), and initSettings hands one task to
 * RequestTaskManager that runs the matching fetch steps and then updateFinished. Each step checks
 * the shared fail box first and skips its request while the box is visible. Any failure shows that
 * box through showUpdateFailDlg, which also starts a countdown, one tick per second, that retries
 * on its own. Retry reruns initSettings; Ignore, or a run that ends with no box showing, opens
 * QueueCallerActivity and closes this screen.
 */
package com.elnolin.serveddesk.ui.queue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ralsalor.mobile.util.JavaTypeToken;
import com.ralsalor.mobile.util.JsonMapper;
import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.config.Platform;
import com.elnolin.serveddesk.model.FileResVo;
import com.elnolin.serveddesk.model.ShopInfoVo;
import com.elnolin.serveddesk.model.setting.ShopSetting;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.network.RequestTaskManager;
import com.elnolin.serveddesk.service.QueueService;
import com.elnolin.serveddesk.service.RequestService;
import com.elnolin.serveddesk.utils.NetWorkUtils;
import com.elnolin.serveddesk.utils.SPUtils;
import com.elnolin.serveddesk.utils.StringUtils;
import com.elnolin.serveddesk.widget.LoadingView;
import com.elnolin.serveddesk.widget.MessageBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class QueueUpdateActivity extends Activity {
    private static final String TAG = "QueueUpdateActivity";

    private LoadingView mLoadingView;
    private MessageBox mUpdateFailBox;

    private SharedPreferences mSp;
    private Platform mPlatform;

    /**
     * Passed on unchanged to QueueCallerActivity; it is true when the starting intent has no such
     * extra.
     */
    private boolean mNeedFilterPushMsg = true;
    /**
     * Chooses which fetch steps initSettings runs; -1, the default when the intent has no extra,
     * runs all of them.
     */
    private int updateType = -1;
    /**
     * Created by the first failure only and reused after that; its daemon thread is cancelled in
     * onDestroy.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        mPlatform = ServedApplication.getInstance().getPlatform();
        mSp = mPlatform.getSp();

        Intent intent = getIntent();
        mNeedFilterPushMsg = intent.getBooleanExtra(
                "needFilterPushMsg", true);
        updateType  = intent.getIntExtra("updateType",-1);
        initView();
        initSettings();
    }

    private void initView() {

        mLoadingView = (LoadingView) findViewById(R.id.view_loading);
        // The loading view starts visible; showUpdateFailDlg hides it and initSettings shows it
        // again on each run.
        mLoadingView.setText(getString(R.string.login_progress_msg)).show();

        FrameLayout content = (FrameLayout) findViewById(R.id.activity_update);
        mUpdateFailBox = new MessageBox(LayoutInflater.from(this), content,
                ServedApplication.getInstance());
        // Cancel is labelled Retry and Confirm is labelled Ignore, so the cancel listener below
        // retries and the confirm listener moves on.
        mUpdateFailBox.init(getString(R.string.alert),
                getString(R.string.update_setting_fail))
                .setCancel(getString(R.string.retry))
                .setConfirm(getString(R.string.ignore))
                .setCancelButtonEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The box must be hidden before initSettings runs, because every fetch
                        // step returns early while it is showing.
                        mUpdateFailBox.hide();
                        initSettings();
                    }
                })
                .setConfirmButtonEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skips the rest of the update and opens the queue screen with whatever
                        // settings are already stored.
                        mUpdateFailBox.hide();
                        toQueueActivity();
                    }
                });
    }

    private void initSettings() {
        // Every caller is on the UI thread (the retry Timer posts its call there), so this runs at
        // once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.setText(getString(R.string.login_progress_msg)).show();
            }
        });
        // With no network no task is queued; the fail box and its countdown take over and retry
        // later.
        if (!NetWorkUtils.isNetworkActive(this)) {
            showUpdateFailDlg(getString(R.string.no_network_text));
            return;
        }
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                // Dispatch by updateType: 6, 2, 4 and 3 refresh voice settings, call audio and
                // shop info; 5 refreshes only the banner text; 0 only the banner images; -1 all of
                // these. For example, updateType 5 runs getBannerText alone, and any other value,
                // such as 1, runs no step and goes straight to updateFinished.
                if(updateType == -1 || updateType == 6 || updateType == 2 || updateType == 4|| updateType == 3){
                    getVoiceSetting("6");
                    getVoiceSetting("3");
                    getCallAudioList();
                    getShopInfo();
                }
                if(updateType == -1 || updateType == 5){
                    getBannerText();
                }
                if(updateType == -1 || updateType == 0){
                    getBannerImageUrl();
                }
                // Leaves the screen only if no fail box is showing.
                updateFinished();
            }
        };
        // The steps run inside the task given to the manager; any UI change they cause is posted
        // through runOnUiThread.
        RequestTaskManager.getInstance().addTask(updateTask);

    }

    /**
     * 获取播报语言
     */
    private void getCallAudioList() {
        // Skips the request when an earlier step has already failed and the fail box is up.
        if (mUpdateFailBox != null && mUpdateFailBox.isShow()) {
            return;
        }
        QueueService.get_all_call_audio_list(this, new RequestCallback<List<FileResVo>>(){
            @Override
            public void onResponse(List<FileResVo> fileResVos) {
                super.onResponse(fileResVos);
                Log.e(TAG, "getCallAudioList success ");
                // An empty or missing list leaves the stored audio cache untouched and downloads
                // nothing.
                if (fileResVos == null || fileResVos.isEmpty()) {
                    return;
                }
                // The cache is kept per entity: the key is the entity id followed by
                // _call_audios_map, the same key downloadVoiceFile writes.
                String key = String.format("%s_call_audios_map", ShareHelper.getEntityId(mPlatform.getSp()));
                String json = ShareHelper.getStringValue(mPlatform.getSp(), key);
                Map<String, FileResVo> cachedAudios = null;
                // If parsing fails, cachedAudios stays null and getCodes then asks for every code.
                try {
                    cachedAudios = JsonMapper
                            .fromJson(json, new JavaTypeToken<HashMap<String, FileResVo>>() {
                            });
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An empty result means every code is cached at its current version, so no URL is
                // requested.
                String code = getCodes(cachedAudios, fileResVos);
                if (!StringUtils.isBlank(code)) {
                    getCallAudiosUrl(code, fileResVos);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);
                showUpdateFailDlg(getString(R.string.update_audio_setting_fail));
                Log.e(TAG, "getCallAudioList  Exception" + errorMsg);
            }
        });
    }

    /**
     * Builds the comma-joined list of audio codes that must be downloaded. With no usable cache,
     * or when the current language differs from the one stored under oldlang (default zh), every
     * code is included; otherwise only codes missing from the cache or whose lastVer differs from
     * the cached entry. A blank code is sent as SUFFIX. Example: server list A (ver 2) plus a
     * blank code (ver 1), cache {A: ver 1, SUFFIX: ver 1}, same language, gives A; an empty cache
     * gives A,SUFFIX.
     */
    private String getCodes(Map<String, FileResVo> cachedAudios, List<FileResVo> fileResVos) {
        List<String> codes = new ArrayList<>();
        String oldLanguage = (String) SPUtils.get(this, "oldlang", "zh");
        String cLanguage = ServedApplication.getInstance().getLanguage();
        if (cachedAudios == null || cachedAudios.isEmpty() || !cLanguage.equals(oldLanguage)) {
            for (FileResVo fileResVo : fileResVos) {
                codes.add(StringUtils.isBlank(fileResVo.getCode()) ? "SUFFIX" : fileResVo.getCode());
            }
        } else {
            for (FileResVo fileResVo : fileResVos) {
                String code = StringUtils.isBlank(fileResVo.getCode()) ? "SUFFIX" : fileResVo.getCode();
                if (cachedAudios.containsKey(code)) {
                    if (cachedAudios.get(code).getLastVer() != fileResVo.getLastVer()) {
                        codes.add(StringUtils.isBlank(fileResVo.getCode()) ? "SUFFIX" : fileResVo.getCode());
                    }
                } else {
                    codes.add(StringUtils.isBlank(fileResVo.getCode()) ? "SUFFIX" : fileResVo.getCode());
                }
            }
        }
        StringBuilder sub = new StringBuilder();
        int codeSum = codes.size();
        // A comma goes only between items, so one code gives no trailing comma and no codes give
        // an empty string.
        for (int i = 0; i < codeSum; i++) {
            sub.append(codes.get(i));
            if (i < codeSum -1) {
                sub.append(",");
            }
        }
        return sub.toString();
    }

    /**
     * 获取播报的语音地址
     */
    private void getCallAudiosUrl(String codes,final List<FileResVo> fileResVoList) {
        // Asks for one URL covering all requested codes; a blank URL ends the chain with nothing
        // downloaded or cached.
        QueueService.get_audios_url(this,codes, new RequestCallback<String>(){
            @Override
            public void onResponse(String audioUrl) {
                super.onResponse(audioUrl);
                if(!StringUtils.isBlank(audioUrl)){//去下载音频文件
                    downloadVoiceFile("6",audioUrl,fileResVoList);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);
                showUpdateFailDlg(getString(R.string.update_audio_file_fail));
                Log.e(TAG, "getCallAudiosUrl  Exception" + errorMsg);
            }
        });
    }

    /**
     * 请求下载音频文件
     */
    private void downloadVoiceFile(String voiceType, String audioPath,final List<FileResVo> fileResVoList) {
        RequestService.downloadVoiceFile(this, audioPath, voiceType, new RequestCallback<Boolean>() {
            @Override
            public void onResponse(Boolean succeed) {
                super.onResponse(succeed);
                Log.e(TAG, "downloadVoiceFile  Success");
                // The cache is rebuilt from the whole server list, not only the codes just
                // downloaded, so each code is recorded at its server lastVer; if two items share a
                // code, the later one wins.
                Map<String, FileResVo> map = new HashMap<>();
                for (FileResVo fileResVo : fileResVoList) {
                    map.put(StringUtils.isBlank(fileResVo.getCode()) ? "SUFFIX" : fileResVo.getCode(), fileResVo);
                }
                // A serialisation failure is only printed and the old cache stays, so the next run
                // compares against it again.
                try {
                    ShareHelper.setStringValue(mPlatform.getSp(),
                            String.format("%s_call_audios_map", ShareHelper.getEntityId(mPlatform.getSp())),
                            JsonMapper.toJsonString(map));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);
                showUpdateFailDlg(getString(R.string.update_audio_file_fail));
                Log.e(TAG, "downloadVoiceFile  Exception" + errorMsg);
            }
        });
    }

    /**
     * 获取声音相关设置
     */
    private void getVoiceSetting(final String voiceType) {
        if (mUpdateFailBox != null && mUpdateFailBox.isShow()) {
            return;
        }
        // The result is only logged, and a failure reports the audio-file message rather than a
        // message of its own.
        RequestService.getVoiceSetting(this, voiceType, new RequestCallback<Boolean>() {
            @Override
            public void onResponse(Boolean succeed) {
                Log.e(TAG, "getVoiceSetting success , type = " + voiceType);
            }

            @Override
            public void onFailure(String errorMsg) {
                showUpdateFailDlg(getString(R.string.update_audio_file_fail));
                Log.e(TAG, "getVoiceSetting  Exception" + errorMsg + " , type = " + voiceType);
            }
        });
    }

    /**
     * Title: getShopInfo
     * <p/>
     * Description: 获取商家信息详情
     */
    private void getShopInfo() {
        if (mUpdateFailBox != null && mUpdateFailBox.isShow()) {
            return;
        }
        QueueService.getShopInfo(this, new RequestCallback<ShopInfoVo>() {
            @Override
            public void onResponse(ShopInfoVo shopInfoVo) {
                super.onResponse(shopInfoVo);
                // A null body is treated as nothing to change and reports no failure.
                if (shopInfoVo == null) {
                    return;
                }
                String address = shopInfoVo.getAddress();
                String phone = shopInfoVo.getPhone();
                String shopname = shopInfoVo.getShopName();
                // Read-modify-write of the stored shop setting, so fields other than name, address
                // and phone keep their values; address and phone are also set on the platform
                // object.
                ShopSetting shopSetting = AppSetting.Shop.getShopSetting(QueueUpdateActivity.this);
                shopSetting.setShopName(shopname);
                shopSetting.setAddress(address);
                shopSetting.setPhone(phone);
                AppSetting.Shop.add(QueueUpdateActivity.this, shopSetting);
                mPlatform.setShopAddress(address);
                mPlatform.setShopPhone(phone);
                Log.e(TAG, "getShopInfo address | phone --- " + address + "|" + phone);
            }

            @Override
            public void onFailure(String errorMsg) {
                super.onFailure(errorMsg);
                showUpdateFailDlg(getString(R.string.update_shopinfo_fail));
                Log.e(TAG, "getShopInfo pic Exception" + errorMsg);
            }
        });
    }

    /**
     * Title: getBannerText
     * <p/>
     * Description: 获取商家公告
     */
    private void getBannerText() {
        if (mUpdateFailBox != null && mUpdateFailBox.isShow()) {
            return;
        }
        // File list type 5 carries the banner text, and only the first entry's text is used.
        RequestService.getFileList(this, "5", new RequestCallback<List<FileResVo>>() {
            @Override
            public void onResponse(List<FileResVo> list) {
                super.onResponse(list);
                ShopSetting shopSetting = AppSetting.Shop.getShopSetting(QueueUpdateActivity.this);
                if (list != null && list.size() > 0) {
                    shopSetting.setBannerText(list.get(0).getText());
                    AppSetting.Shop.add(QueueUpdateActivity.this, shopSetting);
                } else {
                    // No entries clears the stored text rather than keeping the old one.
                    shopSetting.setBannerText("");
                    AppSetting.Shop.add(QueueUpdateActivity.this, shopSetting);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                showUpdateFailDlg(getString(R.string.update_banner_text_fail));
                Log.e(TAG, "getFileList pic Exception" + errorMsg);
            }
        });
    }

    /**
     * Title: getBannerImageUrl
     * <p/>
     * Description: 获取商家图片配置
     */
    private void getBannerImageUrl() {
        if (mUpdateFailBox != null && mUpdateFailBox.isShow()) {
            return;
        }
        // File list type 0 carries the banner images; every entry's download URL is stored, in
        // list order.
        RequestService.getFileList(this, "0", new RequestCallback<List<FileResVo>>() {
            @Override
            public void onResponse(List<FileResVo> list) {
                super.onResponse(list);
                if (list != null && list.size() > 0) {
                    List<String> urlList = new ArrayList<>();
                    for (FileResVo fileResVo : list) {
                        urlList.add(fileResVo.getDownloadUrl());
                    }
                    ShareHelper.setBannerUrl(mSp, urlList);
                } else {
                    // An empty list clears the stored URLs.
                    ShareHelper.clearBannerUrls(mSp);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                showUpdateFailDlg(getString(R.string.update_banner_image_fail));
                Log.e(TAG, "getFileList pic Exception" + errorMsg);
            }
        });
    }

    private void updateFinished() {
        // Checked on the UI thread, after the fail box that a failed step posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUpdateFailBox != null && mUpdateFailBox.isShow()) {
                    return;
                }
                toQueueActivity();
            }
        });
    }

    /**
     * Shows the fail box with tip unless it is already showing, in which case the first message of
     * the run is kept. It also starts the retry timer the first time any failure occurs.
     */
    private void showUpdateFailDlg(final String tip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingView.hide();
                if (mUpdateFailBox != null && !mUpdateFailBox.isShow()) {
                    mUpdateFailBox.setMessage(tip);
                    mUpdateFailBox.show();
                    // Only one timer ever exists and later failures reuse it; its counter is not
                    // reset when the user presses Retry, so a later box may carry on the countdown
                    // from where it stopped.
                    if (timer == null) {
                        timer = new Timer("QueueUpdateActivity", true);
                        // Counts down once per second, then retries automatically
                        timer.schedule(new TimerTask() {
                            // Seconds left; the UI thread reads it for the label and the timer
                            // thread changes it.
                            int time = 15;
                            @Override
                            public void run() {
                                // Ticks while no box is showing do nothing, so the countdown
                                // pauses between failures.
                                if (mUpdateFailBox == null || !mUpdateFailBox.isShow()) {
                                    return;
                                }
                                // Starting at 15 with ticks every 1000 ms from 0, the label is
                                // updated on 14 ticks and the retry fires on the tick at about 14
                                // seconds, after which the counter restarts at 15.
                                if (time <= 1) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mUpdateFailBox.hide();
                                            // Only once the box is hidden, as Retry does, or each
                                            // step would still see it and skip its request.
                                            initSettings();
                                        }
                                    });
                                    time = 15;
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The label reads time when this posted runnable runs,
                                            // which may already be after the decrement below.
                                            mUpdateFailBox.setCancel(String.format(getString(R.string.retry_delay_format),time));
                                        }
                                    });
                                    time--;
                                }
                            }
                        }, 0, 1000);
                    }
                }
            }
        });
    }

    /**
     * Forwards needFilterPushMsg and finishes this activity, so Back from the queue screen does
     * not come back here.
     */
    private void toQueueActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent starter = new Intent(QueueUpdateActivity.this, QueueCallerActivity.class);
                starter.putExtra("needFilterPushMsg", mNeedFilterPushMsg);
                startActivity(starter);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null when no failure ever occurred.
        if (timer!=null){
            timer.cancel();
        }
    }
}
