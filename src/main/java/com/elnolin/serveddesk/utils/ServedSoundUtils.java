/*
 * Speaks queue numbers digit by digit. The constructor reads the repeat count and the voice choice
 * from preferences and loads eleven bundled clips into a SoundPool: keys 0 to 9 for digits and 10
 * for the suffix. refreshAudioResources then swaps in any custom clip file stored in preferences
 * and measures each clip's length. playNotify checks the preferences and asks the server for the
 * number's queue version, and playInternal queues the number for one background thread that plays
 * the digits in order, pacing them by the measured lengths. release interrupts that thread and
 * frees the pool.
 */
package com.elnolin.serveddesk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.event.NotifyVoiceEvent;
import com.elnolin.serveddesk.event.NotifyVoiceFinishedEvent;
import com.elnolin.serveddesk.model.WaitingQueueVo;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.RequestService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;

/**
 * 声音提醒工具类
 */
@SuppressLint("UseSparseArrays")
public class ServedSoundUtils {
    private static final String TAG = "ServedSoundUtils";
    private Context mConext;
    private SoundPool soundPool;
    /**
     * Hands numbers from the request callbacks to the audio thread; LinkedBlockingQueue lets both
     * threads use it.
     */
    private BlockingQueue<String> audioQueue = null;
    private SharedPreferences preferences;
    /**
     * Maps keys 0 to 10 to the SoundPool ids that play uses; each entry is a custom clip if one
     * exists, otherwise the default.
     */
    private HashMap<Integer, Integer> audioIds = new HashMap<>();
    /**
     * SoundPool ids of the bundled clips, used by getAudioId as the fallback.
     */
    private HashMap<Integer, Integer> defaultIds = new HashMap<>();
    /**
     * The preference key for clip n is this prefix plus n; for example, digit 3 is read from
     * "audionum3".
     */
    private static final String prefix = "audionum";
    private Thread audioThread;
    private AudioManager mAudioManager;
    /**
     * The number of times each announcement repeats. It is read only in the constructor, and a
     * value of 0 or less makes playNotify do nothing.
     */
    private int playNum;
    /**
     * 0 selects the woman_ clips and any other value selects the man_ clips; it is read only in
     * the constructor.
     */
    private int sex;
    /**
     * Clip length in milliseconds per key. A key with no entry makes play fall back to a fixed
     * pause.
     */
    private HashMap<Integer, Integer> audioDurations = new HashMap<>();
    /**
     * Remembers the last announced number and its server version; it is cleared before each put,
     * so it holds at most one entry.
     */
    private HashMap<String, Integer> lastPlayNumberVersion = new HashMap<>();

    public ServedSoundUtils(Context mConext) {
        this.mConext = mConext;
        this.preferences = ShareHelper.getSp(mConext);
        this.mAudioManager = (AudioManager) mConext
                .getSystemService(Context.AUDIO_SERVICE);
        // maxStreams is 1, so at most one clip sounds at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        audioQueue = new LinkedBlockingQueue<>();
        playNum = ShareHelper.getIntValue(preferences, "play_num");
        sex = ShareHelper.getIntValue(preferences, "voice_sex");
        // This must run before refreshAudioResources, because getAudioId unboxes
        // defaultIds.get(num), which would fail on a missing key.
        initDefaultAudio();
        refreshAudioResources();
    }

    private void initDefaultAudio() {
        // The sex choice is fixed here; changing the preference later does not reload these clips.
        defaultIds.put(0, soundPool.load(mConext, sex == 0 ? R.raw.woman_0 : R.raw.man_0, 1));
        defaultIds.put(1, soundPool.load(mConext, sex == 0 ? R.raw.woman_1 : R.raw.man_1, 1));
        defaultIds.put(2, soundPool.load(mConext, sex == 0 ? R.raw.woman_2 : R.raw.man_2, 1));
        defaultIds.put(3, soundPool.load(mConext, sex == 0 ? R.raw.woman_3 : R.raw.man_3, 1));
        defaultIds.put(4, soundPool.load(mConext, sex == 0 ? R.raw.woman_4 : R.raw.man_4, 1));
        defaultIds.put(5, soundPool.load(mConext, sex == 0 ? R.raw.woman_5 : R.raw.man_5, 1));
        defaultIds.put(6, soundPool.load(mConext, sex == 0 ? R.raw.woman_6 : R.raw.man_6, 1));
        defaultIds.put(7, soundPool.load(mConext, sex == 0 ? R.raw.woman_7 : R.raw.man_7, 1));
        defaultIds.put(8, soundPool.load(mConext, sex == 0 ? R.raw.woman_8 : R.raw.man_8, 1));
        defaultIds.put(9, soundPool.load(mConext, sex == 0 ? R.raw.woman_9 : R.raw.man_9, 1));
        defaultIds.put(10, soundPool.load(mConext, sex == 0 ? R.raw.woman_suffix : R.raw.man_suffix, 1));
    }

    /**
     * Can be called again after the custom clip paths change: it reloads every custom file and
     * re-measures all eleven durations.
     */
    public void refreshAudioResources() {
        for (int i = 0; i < 11; i++) {
            audioIds.put(i, getAudioId(i));
        }
    }

    private int getAudioId(int num) {
        // Starts from the bundled clip, so a missing or absent custom path keeps the default.
        int soundId = defaultIds.get(num);
        String audioPath = ShareHelper.getStringValue(ShareHelper.getSp(mConext), prefix + num);
        getDuration(audioPath, num);
        Log.d(TAG, "getAudioId audioPath = " + audioPath);
        // A custom path counts only if the file exists; otherwise the default id is kept.
        if (audioPath != null && new File(audioPath).exists()) {
            soundId = soundPool.load(audioPath, 1);
            Log.d(TAG, "getAudioId audioPath exists");
        }
        return soundId;
    }


    /**
     * 获取音频时长
     *
     * @param audioPath
     * @param num
     */
    private void getDuration(String audioPath, int num) {
        Uri audioUri;
        // MediaPlayer is used only to measure clip length, which play() uses to pace consecutive
        // clips. On IOException no duration is recorded and the player is released.
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Uses the same existence check as getAudioId, so the measured length belongs to the clip
        // that is actually played.
        if (audioPath != null && new File(audioPath).exists()) {
            audioUri = Uri.parse(audioPath);
        } else {
            switch (num) {
                case 0:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_0 : R.raw.man_0));
                    break;
                case 1:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_1 : R.raw.man_1));
                    break;
                case 2:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_2 : R.raw.man_2));
                    break;
                case 3:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_3 : R.raw.man_3));
                    break;
                case 4:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_4 : R.raw.man_4));
                    break;
                case 5:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_5 : R.raw.man_5));
                    break;
                case 6:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_6 : R.raw.man_6));
                    break;
                case 7:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_7 : R.raw.man_7));
                    break;
                case 8:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_8 : R.raw.man_8));
                    break;
                case 9:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_9 : R.raw.man_9));
                    break;
                case 10:
                    audioUri = Uri.parse("android.resource://" + mConext.getPackageName() + "/" + (sex == 0 ? R.raw.woman_suffix : R.raw.man_suffix));
                    break;
                // A key outside 0 to 10 returns without recording a duration.
                default:
                    return;
            }
        }
        try {
            player.setDataSource(mConext, audioUri);
            player.prepare();
            int audioDuration = player.getDuration();
            audioDurations.put(num, audioDuration);
            Log.d(TAG, "音频长度[" + num + "] " + audioDuration);
            player.release();
        } catch (IOException e) {
            player.release();
            e.printStackTrace();
        }
    }

    /**
     * 播放提示声音
     *
     * @param code 要播放的号码，为空直接返回
     */
    public void playNotify(String code) {
        // If the preference has never been set (null), nothing is announced.
        String playEnable = ShareHelper.getStringValue(ShareHelper.getSp(mConext), "play_voice_apply");
        if (playEnable == null)
            return;
        if (TextUtils.isEmpty(code)) {
            return;
        }
        //播放的次数为0或不播放,或不是取号服務
        if (playNum <= 0 || !(playEnable.equals("1") || playEnable.equals("2"))) {
            return;
        }
        getWaitingQueue(code);
    }

    /**
     * 提取队列信息判断当前id是否播放过
     *
     * @param orderNumber
     */
    private void getWaitingQueue(String orderNumber) {
        // Asynchronous lookup. A failure or a null result still announces the number, so only an
        // unchanged version suppresses playback.
        RequestService.getWaitingQueueByCode(mConext, orderNumber, new RequestCallback<WaitingQueueVo>() {
            @Override
            public void onResponse(WaitingQueueVo result) {
                if (result != null) {
                    int version = result.getLastVer();
                    // The Integer is unboxed, so versions are compared by value. Example: "015" at
                    // version 3 plays once, and a repeat at version 3 is skipped. But if "016" is
                    // announced in between, the map forgets "015", and "015" at version 3 plays
                    // again.
                    if (!lastPlayNumberVersion.containsKey(orderNumber) ||
                            lastPlayNumberVersion.get(orderNumber) != version) {
                        playInternal(orderNumber);
                    }
                    lastPlayNumberVersion.clear();//只存储历史呼叫中的一次
                    lastPlayNumberVersion.put(orderNumber, version);
                } else {
                    Log.d(TAG, "getWaitingQueue result = null ");
                    playInternal(orderNumber);
                }
            }

            @Override
            public void onFailure(String errMsg) {
                Log.d(TAG, "getWaitingQueue errMsg = " + errMsg);
                playInternal(orderNumber);
            }
        });
    }

    private void playInternal(String orderNumber) {
        // Listeners are notified before the number is queued; the audio thread posts
        // NotifyVoiceFinishedEvent once the queue drains.
        EventBus.getDefault().post(new NotifyVoiceEvent());
        audioQueue.offer(orderNumber);
        // Starts a thread only when none is running, which includes after release has interrupted
        // the previous one.
        if (audioThread == null || !audioThread.isAlive())
            startAudioThread();
    }

    private void startAudioThread() {
        audioThread = new Thread() {
            @Override
            public void run() {
                // take() blocks while the queue is empty, so the thread idles rather than exits.
                // An exception from one number is logged and the loop continues; an interrupt
                // (release) ends the thread.
                while (true) {
                    try {
                        // Checked before each take, so the finished event fires after the last
                        // queued number has played, not between numbers.
                        if (audioQueue.size() == 0) {
                            EventBus.getDefault().post(new NotifyVoiceFinishedEvent());
                        }
                        String order = audioQueue.take();
                        // SoundPool takes a volume from 0 to 1, so the stream's step is scaled.
                        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                                / (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                        // The volume comes from the notification stream's level although the pool
                        // plays on STREAM_MUSIC; for example, level 5 of 7 gives about 0.71.
                        play(order, streamVolume);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        audioThread.start();
    }

    /**
     * Plays the number playNum times. Each character must be a digit; a non-digit throws
     * NumberFormatException, which the thread loop catches, abandoning that number. Example: "015"
     * with playNum 2 plays 0, 1, 5 and the suffix, twice. Each digit waits its measured length or
     * 700 ms, and the suffix waits its length plus 500 ms, or 3000 ms.
     */
    private void play(String orderNumber, float streamVolume) throws InterruptedException {
        for (int i = 0; i < playNum; i++) {
            for (int j = 0; j < orderNumber.length(); j++) {
                int number = Integer.parseInt(String.valueOf(orderNumber.charAt(j)));
                // Equal left and right volume, priority 0, no loop, normal rate 1.
                soundPool.play(audioIds.get(number), streamVolume, streamVolume, 0, 0, 1);
                if (audioDurations == null || !audioDurations.containsKey(number)) {
                    Thread.sleep(700);
                } else {
                    Thread.sleep(audioDurations.get(number));
                }
            }
            // The suffix clip ends each repetition.
            soundPool.play(audioIds.get(10), streamVolume, streamVolume, 0, 0, 1);
            if (audioDurations == null || !audioDurations.containsKey(10)) {
                Thread.sleep(3000);
            } else {
                Thread.sleep(audioDurations.get(10) + 500);
            }
        }
    }

    /**
     * Frees the SoundPool and every clip loaded into it, and stops the audio thread.
     */
    public void release() {
        if (audioThread != null) {
            audioThread.interrupt();
        }
        // soundPool is not recreated, so this instance cannot play again after release.
        soundPool.release();
    }
}
