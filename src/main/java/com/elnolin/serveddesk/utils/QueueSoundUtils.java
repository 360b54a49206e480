/*
 * Announces queue numbers and plays advertising broadcasts through one speaker stream. Called
 * numbers go into audioQueue, and a background thread speaks each one from SoundPool clips: an
 * optional pre clip, one clip per character, a suffix clip, then the whole round repeated.
 * Broadcasts play one at a time on a MediaPlayer, and its completion and error listeners feed the
 * next item from a manual queue or a free-time queue. A polling thread fills the free-time queue
 * once no call voice has played for the configured interval. The shared flag playingNumber, the
 * timestamp lastCallVoicePlayTime and the handler's delayed playBroadcastTask keep a number and a
 * broadcast from overlapping, and EventBus events mark when any voice starts and when all voice
 * ends.
 */
package com.elnolin.serveddesk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.elnolin.serveddesk.R;
import com.elnolin.serveddesk.ServedApplication;
import com.elnolin.serveddesk.ShareHelper;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.event.NotifyVoiceEvent;
import com.elnolin.serveddesk.event.NotifyVoiceFinishedEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;

/**
 * Description 语音播报
 */
@SuppressLint("UseSparseArrays")
public class QueueSoundUtils {
    /**
     * Tag for every Log call in this class.
     */
    private static final String TAG = "QueueSoundUtils";
    /**
     * Preference key prefix for custom call-voice file paths: the key is this prefix plus the clip
     * key, e.g. "audionum10" for the suffix clip or "audionumpre" for the pre clip.
     */
    private static final String prefix = "audionum";
    /**
     * Preference key prefix for custom broadcast file paths, e.g. "broadcast3" for broadcast item
     * "3".
     */
    private static final String prefix_broadcast = "broadcast";
    /**
     * Key of the pre clip in the id and duration maps and marker item in audioQueue; the broadcast
     * names "pre1" and "pre2" also start with it, which is how getBroadCastUri tells them apart
     * from numbered items.
     */
    private static final String FLAG_PRE_AUDIO = "pre";

    //interval between free time broadcasts, in seconds
    private int interval;

    //sound pool ids keyed by digit, letter index, suffix or pre audio
    private HashMap<String, Integer> audioIds;
    /**
     * Sound ids of the bundled raw clips for the current voice and speed; audioIds starts from
     * these and replaces an entry when a custom file exists.
     */
    private HashMap<String, Integer> defaultIds;
    //each audio duration
    private HashMap<String, Integer> audioDurations;
    /**
     * Number of times a round is spoken: playCycle adds playNum - 1 repeats after the first pass.
     */
    private int playNum;// Play times
    /**
     * 0 selects the woman clips, any other value the man clips; this also picks the suffix clip.
     */
    private int sex;// determine male or female voice
    /**
     * 1 selects the fast clip set; any other value the normal set.
     */
    private int playSpeed;// determine fast voice or normal voice

    /**
     * 0 selects the woman broadcast clips, any other value the man clips.
     */
    private int broadCastSex;//advertising female voice or male voice
    /**
     * Single player for all broadcasts, so at most one broadcast sounds at a time; reset and
     * reused for each item.
     */
    private MediaPlayer broadCastMediaPlayer;

    /**
     * Numbers spoken in the current round, collected by play and replayed by playCycle; cleared
     * each time the audio thread's outer loop takes a new item.
     */
    private List<String> curPlayNumbers;

    private AudioManager mAudioManager;
    private SoundPool soundPool;
    /**
     * True while the audio thread is speaking; playBroadCast and the free-time thread check it so
     * that no broadcast starts over a number.
     */
    private boolean playingNumber;

    private SharedPreferences preferences;
    private Context mContext;

    /**
     * Call numbers and pre markers in arrival order; only the audio thread takes from it.
     */
    private BlockingQueue<String> audioQueue = null;
    /**
     * Manual broadcast names that arrived while the player was busy; drained one per completion or
     * error, and cleared when a number interrupts the broadcast.
     */
    private BlockingQueue<String> broadCastAudioQueue = null;
    /**
     * Created lazily by the free-time thread, so it stays null until that thread runs; every
     * reader checks for null.
     */
    private BlockingQueue<String> broadCastInFreeTimeQueue = null;
    private Thread audioThread;
    private Thread playBroadcastInFreeTimeThread;
    //time the call voice queue last became empty
    private long lastCallVoicePlayTime;

    /**
     * Plays the next free-time item; posted with a delay after a broadcast or a call round ends,
     * and removed whenever a number starts.
     */
    private Runnable playBroadcastTask = new Runnable() {
        @Override
        public void run() {
            playBroadCast("",true);
        }
    };

    /**
     * The handler must exist before the listeners and the free-time thread can post to it, and the
     * clips load after settings are read; lastCallVoicePlayTime starts at construction time so the
     * first free-time round waits a full interval.
     */
    public QueueSoundUtils() {
        mContext = ContextUtils.getContext();
        preferences = ShareHelper.getSp(mContext);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioIds = new HashMap<>();
        defaultIds = new HashMap<>();
        audioDurations = new HashMap<>();
        curPlayNumbers = new ArrayList<>();
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        audioQueue = new LinkedBlockingQueue<>();
        broadCastAudioQueue = new LinkedBlockingQueue<>();
        initHandler();

        broadCastSex = ShareHelper.getIntValue(preferences, "voice_sex_broadcast");
        broadCastMediaPlayer = new MediaPlayer();
        broadCastMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        broadCastMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Manual items take priority: only when that queue is empty does the next
                // free-time item get scheduled, and only when both are empty is the finished event
                // posted.
                if(broadCastAudioQueue.size()<=0) {
                    if (broadCastInFreeTimeQueue != null && broadCastInFreeTimeQueue.size() > 0) {
                        // Interval is re-read on each completion, so a changed setting applies to
                        // the next gap; a value of 0 or less schedules nothing and leaves the
                        // free-time items queued.
                        interval = AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(mContext).getIntervalTime();
                        if(handler != null && interval > 0){
                            handler.postDelayed(playBroadcastTask,interval * 1000);
                        }
                    } else {
                        EventBus.getDefault().post(new NotifyVoiceFinishedEvent());
                    }
                } else {
                    // The next manual item starts at once, with no interval gap.
                    playBroadCast(broadCastAudioQueue.poll(),false);
                }
            }
        });
        broadCastMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if(broadCastAudioQueue.size()<=0) {
                    if(broadCastInFreeTimeQueue != null && broadCastInFreeTimeQueue.size() > 0){
                        interval = AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(mContext).getIntervalTime();
                        if(handler != null && interval > 0){
                            handler.postDelayed(playBroadcastTask,interval * 1000);
                        }
                    } else {
                        EventBus.getDefault().post(new NotifyVoiceFinishedEvent());
                    }
                } else {
                    playBroadCast(broadCastAudioQueue.poll(),false);
                }
                // Handled here: returning false would make MediaPlayer run the completion listener
                // too, and the next item would be taken twice.
                return true;
            }
        });
        initSoundPool();
        initPlayBroadcastInFreeTimeThread(mContext);
        lastCallVoicePlayTime = System.currentTimeMillis();
    }


    private Handler handler;

    /**
     * Binds the handler to the calling thread's looper, falling back to the main looper; if both
     * are missing the handler is null, and every post or remove checks for that.
     */
    private void initHandler() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            handler = new Handler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new Handler(looper);
        } else {
            handler = null;
        }
    }

    /**
     * init play broad cast in free time thread
     */
    public void initPlayBroadcastInFreeTimeThread(final Context context){
        // No thread is started when the entity id is blank or the interval is 0 or less.
        final String entityId = ShareHelper.getEntityId(ShareHelper.getSp(context));
        interval = AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(context).getIntervalTime();
        if(StringUtils.isBlank(entityId) || interval <= 0){
            return;
        }
        // Double-checked lock on the class object so that concurrent calls start at most one
        // free-time thread for this instance.
        if(playBroadcastInFreeTimeThread == null) {
            synchronized (QueueSoundUtils.class) {
                if (playBroadcastInFreeTimeThread == null) {
                    playBroadcastInFreeTimeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (true) {
                                    // The interval is re-read on every pass; if it drops to 0 or
                                    // the entity id is blank, the thread clears the free-time
                                    // queue, nulls its own field so a later call can start a new
                                    // thread, and ends.
                                    interval = AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(context).getIntervalTime();
                                    if(broadCastInFreeTimeQueue == null){
                                        broadCastInFreeTimeQueue = new LinkedBlockingQueue<>();
                                    }
                                    if (StringUtils.isBlank(entityId) || interval <= 0) {
                                        playBroadcastInFreeTimeThread = null;
                                        broadCastInFreeTimeQueue.clear();
                                        return;
                                    }

                                    // A round starts only when call voice is enabled on the
                                    // platform, no number is playing, the broadcast player is
                                    // idle, and more than interval seconds have passed since the
                                    // call queue last emptied; with an interval of 30 that gap
                                    // must exceed 30000 ms.
                                    if(ServedApplication.getInstance().getPlatform().isPlayCallVoice()
                                            && !playingNumber
                                            && lastCallVoicePlayTime > 0
                                            && (System.currentTimeMillis() - lastCallVoicePlayTime) > interval * 1000
                                            && !broadCastMediaPlayer.isPlaying()) {
                                        List<Integer> selectedPositions = AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(context).getSelectedPositions();
                                        // When module_flag is 0, -1 is appended, which becomes the
                                        // "pre2" queue announcement at the end of the round.
                                        if (ShareHelper.getIntValue(ShareHelper.getSp(ContextUtils.getContext()), "module_flag") == 0) {
                                            selectedPositions.add(-1);
                                        }

                                        // A round is only queued when the previous one has fully
                                        // drained, so rounds never pile up.
                                        if(broadCastInFreeTimeQueue.size() == 0 && selectedPositions != null){
                                            sleep(interval);
                                            for(Integer position : selectedPositions){
                                                String audioName = null;
                                                // Position p becomes broadcast name p + 1, e.g.
                                                // position 0 plays item "1"; getBroadCastUri only
                                                // knows "1" to "5".
                                                if(position == -1){
                                                    audioName = FLAG_PRE_AUDIO + "2";
                                                } else {
                                                    audioName = String.valueOf(position + 1);
                                                }
                                                if(audioName != null){
                                                    broadCastInFreeTimeQueue.offer(audioName);
                                                }
                                            }
                                            // Starts the first item; the completion listener
                                            // schedules each later one after another interval gap.
                                            playBroadCast("",true);
                                            // Waits roughly for the whole round before checking
                                            // again: with an interval of 30 and 3 positions this
                                            // is 30 * 1000 * 3 + 1 = 90001 ms.
                                            sleep(interval * 1000 * selectedPositions.size() + 1);
                                        }
                                    }
                                    // Idle poll every 5 seconds.
                                    sleep(5000);
                                }
                            } catch (Exception e) {
                                // Any exception ends the loop and thus the thread.
                                e.printStackTrace();
                            }
                        }
                    });
                    playBroadcastInFreeTimeThread.start();
                    return;
                }
            }
        }
    }

    /**
     * Reads the voice settings first, because initDefaultAudio and getAudioId pick clips by sex
     * and playSpeed; loading failures are only printed.
     */
    public void initSoundPool() {
        playNum = ShareHelper.getIntValue(preferences, "play_num");
        sex = ShareHelper.getIntValue(preferences, "voice_sex");
        playSpeed = ServedApplication.getInstance().getPlatform().getVoiceSpeed();
        try {
            initDefaultAudio();
            refreshAudioResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Load the bundled default audio into the sound pool
    private void initDefaultAudio() {
        // The pre clip is the same for every voice and speed.
        defaultIds.put(FLAG_PRE_AUDIO, soundPool.load(mContext,R.raw.pre,1));
        if (playSpeed == 1) {
            // Keys "0" to "9" are digits, "11" to "16" the letters a, b, c, f, k and q as mapped
            // by getIndex, and "10" is the suffix clip loaded below.
            defaultIds.put("0", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_0 : R.raw.fast_man_0, 1));
            defaultIds.put("1", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_1 : R.raw.fast_man_1, 1));
            defaultIds.put("2", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_2 : R.raw.fast_man_2, 1));
            defaultIds.put("3", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_3 : R.raw.fast_man_3, 1));
            defaultIds.put("4", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_4 : R.raw.fast_man_4, 1));
            defaultIds.put("5", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_5 : R.raw.fast_man_5, 1));
            defaultIds.put("6", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_6 : R.raw.fast_man_6, 1));
            defaultIds.put("7", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_7 : R.raw.fast_man_7, 1));
            defaultIds.put("8", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_8 : R.raw.fast_man_8, 1));
            defaultIds.put("9", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_9 : R.raw.fast_man_9, 1));
            defaultIds.put("11", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_a : R.raw.fast_man_a, 1));
            defaultIds.put("12", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_b : R.raw.fast_man_b, 1));
            defaultIds.put("13", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_c : R.raw.fast_man_c, 1));
            defaultIds.put("14", soundPool.load(mContext, sex == 0 ? R.raw.fast_woman_f : R.raw.fast_man_f, 1));
            // The fast set has no k or q clips, so the normal-speed ones are used.
            defaultIds.put("15", soundPool.load(mContext, sex == 0 ? R.raw.woman_k : R.raw.man_k, 1));
            defaultIds.put("16", soundPool.load(mContext, sex == 0 ? R.raw.woman_q : R.raw.man_q, 1));
        } else {
            defaultIds.put("0", soundPool.load(mContext, sex == 0 ? R.raw.woman_0 : R.raw.man_0, 1));
            defaultIds.put("1", soundPool.load(mContext, sex == 0 ? R.raw.woman_1 : R.raw.man_1, 1));
            defaultIds.put("2", soundPool.load(mContext, sex == 0 ? R.raw.woman_2 : R.raw.man_2, 1));
            defaultIds.put("3", soundPool.load(mContext, sex == 0 ? R.raw.woman_3 : R.raw.man_3, 1));
            defaultIds.put("4", soundPool.load(mContext, sex == 0 ? R.raw.woman_4 : R.raw.man_4, 1));
            defaultIds.put("5", soundPool.load(mContext, sex == 0 ? R.raw.woman_5 : R.raw.man_5, 1));
            defaultIds.put("6", soundPool.load(mContext, sex == 0 ? R.raw.woman_6 : R.raw.man_6, 1));
            defaultIds.put("7", soundPool.load(mContext, sex == 0 ? R.raw.woman_7 : R.raw.man_7, 1));
            defaultIds.put("8", soundPool.load(mContext, sex == 0 ? R.raw.woman_8 : R.raw.man_8, 1));
            defaultIds.put("9", soundPool.load(mContext, sex == 0 ? R.raw.woman_9 : R.raw.man_9, 1));
            defaultIds.put("11", soundPool.load(mContext, sex == 0 ? R.raw.woman_a : R.raw.man_a, 1));
            defaultIds.put("12", soundPool.load(mContext, sex == 0 ? R.raw.woman_b : R.raw.man_b, 1));
            defaultIds.put("13", soundPool.load(mContext, sex == 0 ? R.raw.woman_c : R.raw.man_c, 1));
            defaultIds.put("14", soundPool.load(mContext, sex == 0 ? R.raw.woman_f : R.raw.man_f, 1));
            defaultIds.put("15", soundPool.load(mContext, sex == 0 ? R.raw.woman_k : R.raw.man_k, 1));
            defaultIds.put("16", soundPool.load(mContext, sex == 0 ? R.raw.woman_q : R.raw.man_q, 1));
        }

        // The suffix clip does not depend on speed.
        defaultIds.put("10", soundPool.load(mContext,sex == 0 ? R.raw.woman_suffix_queue : R.raw.man_suffix_queue,1));
    }

    /**
     * Fills audioIds for the pre key and every key from "0" to "16", so every index getIndex can
     * return for a digit or a mapped letter has an entry.
     */
    private void refreshAudioResources() {
        //pre audio
        audioIds.put(FLAG_PRE_AUDIO,getAudioId(FLAG_PRE_AUDIO));

        for (int i = 0; i < 17; i++) {
            audioIds.put(String.valueOf(i), getAudioId(String.valueOf(i)));
        }
    }

    private int getAudioId(String key) {
        // Starts from the bundled clip's id; a custom file, when present, is loaded and its new id
        // returned instead.
        int audioId = defaultIds.get(key);
        // In fast mode only the suffix and pre clips may come from custom files; digits and
        // letters always use the bundled clip, and getDuration is passed null so it measures that
        // bundled clip.
        if (playSpeed == 1) {
            //fast voice only uses custom files for the suffix and pre audio
            if(key.equals("10") || key.equals("pre")){
                String audioPath = null;
                if(key.equals("pre")){
                    audioPath = ShareHelper.getStringValue(ShareHelper.getSp(mContext),prefix+FLAG_PRE_AUDIO);
                }else{
                    audioPath = ShareHelper.getStringValue(ShareHelper.getSp(mContext),prefix+key);
                }
                getDuration(audioPath, key);
                if (audioPath != null && new File(audioPath).exists()){
                    audioId = soundPool.load(audioPath, 1);
                }
                return audioId;
            }
            getDuration(null, key);
            return audioId;
        }
        String audioPath = null;
        if(key.equals("pre")){
            audioPath = ShareHelper.getStringValue(ShareHelper.getSp(mContext),prefix+FLAG_PRE_AUDIO);
        }else{
            audioPath = ShareHelper.getStringValue(ShareHelper.getSp(mContext),prefix+key);
        }
        getDuration(audioPath, key);
        // A stored path that no longer exists on disk falls back to the bundled clip.
        if (audioPath != null && new File(audioPath).exists()) {
            audioId = soundPool.load(audioPath, 1);
        }
        return audioId;
    }

    /**
     * Measures a clip's length in milliseconds, from the custom file if it exists or else from the
     * bundled raw resource, and stores it in audioDurations; the play methods sleep this long so
     * the next clip starts after this one ends.
     */
    private void getDuration(String audioPath, String key) {
        Log.d(TAG, "audioPath = " + audioPath);
        Uri uri = null;
        if (audioPath != null && new File(audioPath).exists()) {
            Log.d(TAG, "audio file：" + audioPath + " exists");
            uri = Uri.parse(audioPath);
        } else {
            // Replaced in every listed case; an unknown key returns without recording a duration.
            int resId = R.raw.pre;
            if (playSpeed == 1) {
                switch (key) {
                    case "0":
                        resId = sex == 0 ? R.raw.fast_woman_0 : R.raw.fast_man_0;
                        break;
                    case "1":
                        resId = sex == 0 ? R.raw.fast_woman_1 : R.raw.fast_man_1;
                        break;
                    case "2":
                        resId = sex == 0 ? R.raw.fast_woman_2 : R.raw.fast_man_2;
                        break;
                    case "3":
                        resId = sex == 0 ? R.raw.fast_woman_3 : R.raw.fast_man_3;
                        break;
                    case "4":
                        resId = sex == 0 ? R.raw.fast_woman_4 : R.raw.fast_man_4;
                        break;
                    case "5":
                        resId = sex == 0 ? R.raw.fast_woman_5 : R.raw.fast_man_5;
                        break;
                    case "6":
                        resId = sex == 0 ? R.raw.fast_woman_6 : R.raw.fast_man_6;
                        break;
                    case "7":
                        resId = sex == 0 ? R.raw.fast_woman_7 : R.raw.fast_man_7;
                        break;
                    case "8":
                        resId = sex == 0 ? R.raw.fast_woman_8 : R.raw.fast_man_8;
                        break;
                    case "9":
                        resId = sex == 0 ? R.raw.fast_woman_9 : R.raw.fast_man_9;
                        break;
                    case "10":
                        resId = sex == 0 ? R.raw.woman_suffix_queue : R.raw.man_suffix_queue;
                        break;
                    case "11":
                        resId = sex == 0 ? R.raw.fast_woman_a : R.raw.fast_man_a;
                        break;
                    case "12":
                        resId = sex == 0 ? R.raw.fast_woman_b : R.raw.fast_man_b;
                        break;
                    case "13":
                        resId = sex == 0 ? R.raw.fast_woman_c : R.raw.fast_man_c;
                        break;
                    case "14":
                        resId = sex == 0 ? R.raw.fast_woman_f : R.raw.fast_man_f;
                        break;
                    case "15":
                        resId = sex == 0 ? R.raw.woman_k : R.raw.man_k;
                        break;
                    case "16":
                        resId = sex == 0 ? R.raw.woman_q : R.raw.man_q;
                        break;
                    case "pre":
                        resId = R.raw.pre;
                        break;
                    default:
                        return;
                }
            } else {
                switch (key) {
                    case "0":
                        resId = sex == 0 ? R.raw.woman_0 : R.raw.man_0;
                        break;
                    case "1":
                        resId = sex == 0 ? R.raw.woman_1 : R.raw.man_1;
                        break;
                    case "2":
                        resId = sex == 0 ? R.raw.woman_2 : R.raw.man_2;
                        break;
                    case "3":
                        resId = sex == 0 ? R.raw.woman_3 : R.raw.man_3;
                        break;
                    case "4":
                        resId = sex == 0 ? R.raw.woman_4 : R.raw.man_4;
                        break;
                    case "5":
                        resId = sex == 0 ? R.raw.woman_5 : R.raw.man_5;
                        break;
                    case "6":
                        resId = sex == 0 ? R.raw.woman_6 : R.raw.man_6;
                        break;
                    case "7":
                        resId = sex == 0 ? R.raw.woman_7 : R.raw.man_7;
                        break;
                    case "8":
                        resId = sex == 0 ? R.raw.woman_8 : R.raw.man_8;
                        break;
                    case "9":
                        resId = sex == 0 ? R.raw.woman_9 : R.raw.man_9;
                        break;
                    case "10":
                        resId = sex == 0 ? R.raw.woman_suffix_queue : R.raw.man_suffix_queue;
                        break;
                    case "11":
                        resId = sex == 0 ? R.raw.woman_a : R.raw.man_a;
                        break;
                    case "12":
                        resId = sex == 0 ? R.raw.woman_b : R.raw.man_b;
                        break;
                    case "13":
                        resId = sex == 0 ? R.raw.woman_c : R.raw.man_c;
                        break;
                    case "14":
                        resId = sex == 0 ? R.raw.woman_f : R.raw.man_f;
                        break;
                    case "15":
                        resId = sex == 0 ? R.raw.woman_k : R.raw.man_k;
                        break;
                    case "16":
                        resId = sex == 0 ? R.raw.woman_q : R.raw.man_q;
                        break;
                    case "pre":
                        resId = R.raw.pre;
                        break;
                    default:
                        return;
                }
            }

            // Same android.resource URI form that getRawPath builds.
            uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resId);
        }

        if (uri == null) {
            return;
        }

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mContext, uri);
            String extractMetadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a millisecond string; if it is missing or not numeric the
            // exception is caught, no entry is stored, and the play methods use their fixed
            // fallback sleeps.
            audioDurations.put(key, Integer.parseInt(extractMetadata));
            Log.d(TAG, "音频长度[" + key + "] " + extractMetadata);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever is freed on both success and failure.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only can play one broadcast at a moment, broadcast not allow to stack
     *
     * @param fromFreeTime， whether from play free time broadcast queue.
     */
    public void playBroadCast(@NonNull String param,boolean fromFreeTime) {
        String broadCastAudioName = null;
        if(fromFreeTime && broadCastInFreeTimeQueue != null){
            broadCastAudioName = broadCastInFreeTimeQueue.poll();
        } else {
            broadCastAudioName = param;
        }
        if(TextUtils.isEmpty(broadCastAudioName)){
            return;
        }
        Uri uri = getBroadCastUri(broadCastAudioName);
        if(uri == null){
            return;
        }
        if(broadCastMediaPlayer.isPlaying()){
            if(!fromFreeTime){
                broadCastAudioQueue.offer(broadCastAudioName);
            }
            return;
        }
        if(playingNumber){
            return;
        }
        // Observers learn that voice has started before the player is prepared.
        EventBus.getDefault().post(new NotifyVoiceEvent());
        try{
            // reset returns the reused player to its idle state, which setDataSource requires
            // after an earlier playback.
            broadCastMediaPlayer.reset();

            broadCastMediaPlayer.setDataSource(mContext,uri);
            // prepare runs synchronously, so the caller blocks until the source is ready.
            broadCastMediaPlayer.prepare();
            interval = AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(mContext).getIntervalTime();
            broadCastMediaPlayer.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * stop advertising
     */
    private void stopBroadCast(){
        try {
            if(broadCastMediaPlayer != null && broadCastMediaPlayer.isPlaying()){
                broadCastMediaPlayer.stop();
                broadCastAudioQueue.clear();
            }
            if(handler != null) {
                handler.removeCallbacks(playBroadcastTask);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * "pre1" and "pre2" always map to bundled clips. "1" to "5" use a custom file stored under
     * "broadcast" plus the name when that file exists, and the bundled clip otherwise. The
     * language "th" selects the Thai clips, and any other name returns null.
     */
    private Uri getBroadCastUri(String key) {
        Uri result = null;
        if (key.startsWith(FLAG_PRE_AUDIO)) {
            if (key.equals("pre1")) {
                //QR code announcement
                result = ServedApplication.getInstance().getLanguage().equals("th") ?
                        Uri.parse(getRawPath(broadCastSex == 0 ?
                                R.raw.woman_qrcode_th :
                                R.raw.man_qrcode_th))
                        : Uri.parse(getRawPath(broadCastSex == 0 ?
                        R.raw.woman_qrcode :
                        R.raw.man_qrcode));
            } else if (key.equals("pre2")) {
                //queue announcement
                result = ServedApplication.getInstance().getLanguage().equals("th") ?
                        Uri.parse(getRawPath(broadCastSex == 0 ?
                                R.raw.woman_queue_th :
                                R.raw.man_queue_th))
                        : Uri.parse(getRawPath(broadCastSex == 0 ?
                        R.raw.woman_queue :
                        R.raw.man_queue));
            } else {
                return null;
            }
        } else {
            // Overwritten in every accepted case; unknown names return null before it is used.
            int resId = R.raw.pre;
            if (ServedApplication.getInstance().getLanguage().equals("th")) {
                switch (key) {
                    case "1":
                        resId = broadCastSex == 0 ? R.raw.woman_welcome_th : R.raw.man_welcome_th;
                        break;
                    case "2":
                        resId = broadCastSex == 0 ? R.raw.woman_money_th : R.raw.man_money_th;
                        break;
                    case "3":
                        resId = broadCastSex == 0 ? R.raw.woman_smoke_th : R.raw.man_smoke_th;
                        break;
                    case "4":
                        resId = broadCastSex == 0 ? R.raw.woman_child_th : R.raw.man_child_th;
                        break;
                    case "5":
                        resId = broadCastSex == 0 ? R.raw.woman_takequeue_th : R.raw.man_takequeue_th;
                        break;
                    default:
                        return null;
                }
            } else {
                switch (key) {
                    case "1":
                        resId = broadCastSex == 0 ? R.raw.woman_welcome : R.raw.man_welcome;
                        break;
                    case "2":
                        resId = broadCastSex == 0 ? R.raw.woman_money : R.raw.man_money;
                        break;
                    case "3":
                        resId = broadCastSex == 0 ? R.raw.woman_smoke : R.raw.man_smoke;
                        break;
                    case "4":
                        resId = broadCastSex == 0 ? R.raw.woman_child : R.raw.man_child;
                        break;
                    case "5":
                        resId = broadCastSex == 0 ? R.raw.woman_takequeue : R.raw.man_takequeue;
                        break;
                    default:
                        return null;
                }
            }
            // The custom path is checked on every call, so a newly stored file takes effect
            // without reloading.
            String audioLocalPath = ShareHelper.getStringValue(ShareHelper.getSp(mContext),prefix_broadcast + key);
            Log.d(TAG,"audioLocalPath = " + audioLocalPath);
            if(audioLocalPath != null && new File(audioLocalPath).exists()) {
                Log.d(TAG,"audioLocalPath exists");
                result = Uri.parse(audioLocalPath);
            } else {
                result = Uri.parse(getRawPath(resId));
            }
        }
        return result;
    }

    private String getRawPath(int resId){
        return "android.resource://" + mContext.getPackageName() + "/" + resId;
    }

    /**
     * Null or empty numbers are ignored.
     */
    public void playNotify(String number) {
        if (!TextUtils.isEmpty(number)) {
            playInternal(number);
        }
    }

    /**
     * The pre marker is enqueued only when no number is being played, so numbers that arrive
     * during a round join it without a new pre clip.
     */
    private void playInternal(String number) {
        EventBus.getDefault().post(new NotifyVoiceEvent());
        if(!playingNumber && ServedApplication.getInstance().getPlatform().isPlayPreAudio()){
            audioQueue.offer(FLAG_PRE_AUDIO);
        }
        audioQueue.offer(number);
        // Starts a new audio thread when none exists or the previous one has ended.
        if (audioThread == null || !audioThread.isAlive()) {
            startAudioThread();
        }
    }

    /**
     * The outer loop restarts after any non-interrupt exception, so one bad item does not stop
     * announcements. Each time the queue is empty the thread marks itself idle, stamps the time
     * for the free-time thread, and either schedules a free-time item or posts the finished event
     * before blocking.
     */
    private void startAudioThread() {
        audioThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        String number;
                        while (true) {
                            if (audioQueue.size() == 0) {
                                playingNumber = false;
                                lastCallVoicePlayTime = System.currentTimeMillis();
                                if(broadCastInFreeTimeQueue != null && broadCastInFreeTimeQueue.size() > 0){
                                    if(handler != null){
                                        // Uses the interval value last stored by another method,
                                        // not a freshly read setting.
                                        handler.postDelayed(playBroadcastTask,interval * 1000);
                                    }
                                } else {
                                    EventBus.getDefault().post(new NotifyVoiceFinishedEvent());
                                }
                            }
                            // Blocks until an item arrives; an interrupt from release makes it
                            // throw InterruptedException, which ends the thread.
                            number = audioQueue.take();
                            curPlayNumbers.clear();
                            // Any broadcast is cut off before speaking so the number has the
                            // speaker to itself.
                            stopBroadCast();
                            playingNumber = true;
                            play(number);
                        }
                    } catch (InterruptedException e) {
                        // release() ends the thread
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
     * Play audio number
     */
    private void play(String number) throws InterruptedException {
        if(number.equals(FLAG_PRE_AUDIO)) {
            playPreAudio();
            return;
        }
        curPlayNumbers.add(number);
        playNo(number);

        if (audioQueue.size() > 0) {
            number = audioQueue.take();
            play(number);
        } else {
            playSuffix();
            playCycle();
        }
    }

    //play number
    private void playNo(String number) throws InterruptedException {
        // The current music stream volume is used for both channels of each clip.
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        for (int i = 0; i < number.length(); i++) {
            String numberStr = String.valueOf(number.charAt(i));
            // Each character is mapped to its clip key, e.g. "B" becomes "12" and "7" stays "7".
            String index = getIndex(numberStr);
            soundPool.play(audioIds.get(index), volume, volume, 1, 0, 1);
            if (audioDurations.containsKey(index)) {
                // Waits for the clip's measured length because the pool allows only one stream, so
                // starting the next clip early would cut this one off.
                sleep(audioDurations.get(index));
            } else {
                // Fixed fallback when the clip's duration could not be measured.
                sleep(700);
            }
        }
    }

    // play queue suffix
    private void playSuffix() throws InterruptedException {
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(audioIds.get("10"), volume, volume, 1, 0, 1);
        if (audioDurations.containsKey("10")) {
            sleep(audioDurations.get("10"));
        } else {
            sleep(3000);
        }
    }

    /**
     * Runs playNum - 1 extra rounds: playNum 3 gives two repeats, while 0 or 1 gives none.
     */
    private void playCycle() throws InterruptedException {
        for (int i = 0; i < playNum - 1; i++) {
            for (String number : curPlayNumbers) {
                playNo(number);
            }
            playSuffix();
        }
    }

    private void playPreAudio() throws InterruptedException {
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(audioIds.get(FLAG_PRE_AUDIO), volume, volume, 1, 0, 1);
        if (audioDurations.containsKey(FLAG_PRE_AUDIO)) {
            sleep(audioDurations.get(FLAG_PRE_AUDIO));
        } else {
            sleep(1000);
        }
    }

    /**
     * Maps the letters a, b, c, f, k and q, in either case, to the keys "11" to "16"; any other
     * string, such as a digit, is returned unchanged and used as its own key.
     */
    private String getIndex(String number) {
        String result = number;
        switch (number) {
            case "a":
            case "A":
                result = "11";
                break;
            case "b":
            case "B":
                result = "12";
                break;
            case "c":
            case "C":
                result = "13";
                break;
            case "f":
            case "F":
                result = "14";
                break;
            case "k":
            case "K":
                result = "15";
                break;
            case "q":
            case "Q":
                result = "16";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Frees the pool and the player, empties both broadcast queues, cancels the pending free-time
     * item and interrupts the audio thread, whose blocking take then ends it; failures are only
     * printed.
     */
    public void release() {
        try {
            if (soundPool != null) {
                soundPool.release();
            }
            if(broadCastMediaPlayer != null){
                broadCastMediaPlayer.release();
            }
            if(broadCastAudioQueue != null){
                broadCastAudioQueue.clear();
            }
            if (broadCastInFreeTimeQueue != null) {
                broadCastInFreeTimeQueue.clear();
            }
            if (handler != null) {
                handler.removeCallbacks(playBroadcastTask);
            }
            if (audioThread != null) {
                audioThread.interrupt();
            }
            audioThread = null;
            playBroadcastInFreeTimeThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call voice or broadcast is playing,whatever
     */
    public boolean isPlayVoice() {
        // True while either a number round is running or a broadcast is sounding.
        return playingNumber || (broadCastMediaPlayer != null && broadCastMediaPlayer.isPlaying());
    }

    /**
     * SystemClock.sleep ignores interrupts and keeps the interrupt flag, so an interrupt during a
     * clip ends the audio thread only when it next blocks in take.
     */
    private void sleep(long millis) {
        SystemClock.sleep(millis);
    }
}
