/*
 * Drives the queue-calling side of the app under Robolectric, after a queue login made by the
 * class rule STAND_INS. QueueUpdateActivity syncs settings from the cloud, QueueCallerActivity
 * shows the boards, and calls, broadcasts and pushes arrive from STAND_INS's console and state or
 * through MissileConsoles. Each test logs in afresh in logIn and opens screens through sync and
 * open. open keeps the caller's controller in screen so closeChannels can tear it down. The await
 * helpers poll because the app's network work finishes off the main thread. Played audio is read
 * two ways: MediaPlayer data sources collect in mediaSources, and call clips come from the
 * ShadowSoundPool behind the activity's mQueueSoundUtils.
 */
package com.elnolin.serveddesk;

import static com.elnolin.serveddesk.StandInRule.awaitStarted;
import static com.elnolin.serveddesk.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolin.missile.MissileConsoles;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.model.setting.BroadcastPlayRuleVo;
import com.elnolin.serveddesk.model.setting.CallViewTemplateSetting;
import com.elnolin.serveddesk.model.setting.ShopSetting;
import com.elnolin.serveddesk.ui.LauncherActivity;
import com.elnolin.serveddesk.ui.queue.QueueCallerActivity;
import com.elnolin.serveddesk.ui.queue.QueueSettingActivity;
import com.elnolin.serveddesk.ui.queue.QueueUpdateActivity;
import com.elnolin.serveddesk.ui.queue.fragment.CallLeftQrCodeFragment;
import com.elnolin.serveddesk.ui.queue.fragment.CallRightTwoFragment;
import com.elnolin.serveddesk.utils.PrefixUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Queue mode after login: the settings sync, the calling screen, calls, broadcasts and pushes. */
@RunWith(RobolectricTestRunner.class)
public class QueueCallingTest {
    /**
     * Shared by every test of the class; its loginAsQueue, console and state decide what the app
     * receives over the network.
     */
    @ClassRule
    public static final StandInRule STAND_INS = new StandInRule(false);

    private ServedApplication app;
    private SharedPreferences sp;
    private ActivityController<QueueCallerActivity> screen;
    /** Every data source handed to a MediaPlayer (the broadcasts), in order. */
    private final List<DataSource> mediaSources = new CopyOnWriteArrayList<>();

    @Before
    public void logIn() {
        // Installed before login so every MediaPlayer data source from then on is recorded. Each
        // source is reported as 100 ms long with no preparation delay, so playback ends quickly on
        // the test clock.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                mediaSources.add(source);
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        // loginAsQueue gives the application already logged in as a queue screen. sp is its
        // preferences store, which most tests read and write.
        app = STAND_INS.loginAsQueue();
        sp = ShareHelper.getSp(app);
    }

    @After
    public void closeChannels() {
        // screen is null when a test opened no caller or already destroyed it itself.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // a rule of no interval ends the idle-broadcast thread (its sleeps only move the test clock)
        AppSetting.BroadcastRuleSetting.add(app, new BroadcastPlayRuleVo());
        // Runs last, after the screen is destroyed and the broadcast thread has been told to stop.
        StandInRule.closeAppChannels();
    }

    @Test
    public void settingsSyncStoresVoicePacksShopAndBannersThenOpensTheCallingScreen() throws Exception {
        // sync runs the whole QueueUpdateActivity. The intent it starts must point at the calling
        // screen, and the stores checked below are what the sync wrote.
        Intent next = sync();
        assertEquals(QueueCallerActivity.class.getName(), next.getComponent().getClassName());
        ShopSetting shop = AppSetting.Shop.getShopSetting(app);
        assertEquals("莲花面馆", shop.getShopName());
        assertEquals("1 Lotus Road", app.getPlatform().getShopAddress());
        assertEquals("010-5550101", app.getPlatform().getShopPhone());
        assertEquals("欢迎光临 Welcome", shop.getBannerText());
        assertEquals(2, ShareHelper.getBannerUrls(sp).size());
        // type 6: the call voice (man, twice); type 3: the broadcast pack 1..5; the call audio
        // list: each clip under the key QueueSoundUtils reads (letters a..q as 11..16, suffix 10)
        assertEquals(1, ShareHelper.getIntValue(sp, "voice_sex"));
        assertEquals(2, ShareHelper.getIntValue(sp, "play_num"));
        // Each key must hold the path of a file that exists, which shows the clip was downloaded
        // and not only named.
        for (String key : new String[]{"broadcast1", "broadcast5", "audionum0", "audionum9", "audionum10",
                "audionum11", "audionum14", "audionum15", "audionum16", "audionumpre"}) {
            assertTrue(key, new File(ShareHelper.getStringValue(sp, key)).isFile());
        }
        // Checks that audionum15 and audionum16 point to the k and q clip files.
        assertTrue(ShareHelper.getStringValue(sp, "audionum15").endsWith("k.mp3"));
        assertTrue(ShareHelper.getStringValue(sp, "audionum16").endsWith("q.mp3"));
    }

    @Test
    public void aFailedSyncStepShowsRetryOrIgnoreAndRetriesByItself() throws Exception {
        // An expired session makes the first sync request fail, which brings up the failure
        // message and its buttons.
        ShareHelper.setLoginStatus(sp, "E1001", "expired", "M01", "莲花面馆");
        ActivityController<QueueUpdateActivity> update = Robolectric.buildActivity(QueueUpdateActivity.class).setup();
        QueueUpdateActivity activity = update.get();
        awaitShown(activity.findViewById(R.id.cancel_btn));
        assertEquals(activity.getString(R.string.update_audio_file_fail), text(activity.getWindow().getDecorView(), R.id.msg_txt));
        // The cancel button carries the retry countdown, matched as 重试(n) with escaped parentheses
        // because awaitText takes a regular expression.
        awaitText(activity.getWindow().getDecorView(), R.id.cancel_btn, "重试\\(\\d+\\)");
        // Nothing is started while the failure is shown.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // the countdown retries on its own; this time the session is good
        ShareHelper.setLoginStatus(sp, "E1001", STAND_INS.standIns.state.createSession("E1001", "M01"), "M01", "莲花面馆");
        // awaitStarted waits for the next activity the update screen starts. After the automatic
        // retry this is the calling screen, and the banner text from the sync is stored.
        assertEquals(QueueCallerActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertEquals("欢迎光临 Welcome", AppSetting.Shop.getShopSetting(app).getBannerText());
        update.pause().stop().destroy();

        // Second round with the same failure, but here the confirm button, the ignore choice, goes
        // on to the calling screen without a good sync.
        ShareHelper.setLoginStatus(sp, "E1001", "expired", "M01", "莲花面馆");
        update = Robolectric.buildActivity(QueueUpdateActivity.class).setup();
        final QueueUpdateActivity again = update.get();
        View ignore = again.findViewById(R.id.confirm_btn);
        awaitShown(ignore);
        ignore.performClick();
        assertEquals(QueueCallerActivity.class.getName(), awaitStarted(again).getComponent().getClassName());
        update.pause().stop().destroy();
    }

    @Test
    public void callingScreenShowsTheCloudBoardsAndItsControls() throws Exception {
        // Opened straight, without a sync, so the boards come from the cloud for the logged-in
        // shop.
        QueueCallerActivity caller = open(new Intent(app, QueueCallerActivity.class));
        awaitText(caller.findViewById(R.id.queue_number_small), R.id.tv_number, "A002");
        assertEquals("2", text(caller.findViewById(R.id.queue_number_small), R.id.tv_desk_num));
        assertEquals(View.VISIBLE, caller.findViewById(R.id.queue_layout).getVisibility());
        assertEquals(View.VISIBLE, caller.findViewById(R.id.ll_2dfire_logo).getVisibility());

        // The menu key and the settings image both start QueueSettingActivity.
        // getNextStartedActivity takes each intent off the queue, so the second check sees only
        // the click's intent.
        caller.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(QueueSettingActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
        caller.findViewById(R.id.image_setting).performClick();
        assertEquals(QueueSettingActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
        // Back leaves the calling screen open.
        caller.onBackPressed();
        assertFalse(caller.isFinishing());
        // The first logout tap only shows a tip toast and keeps the screen.
        caller.findViewById(R.id.btn_logout).performClick();
        assertEquals(caller.getString(R.string.logout_btn_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(caller.isFinishing());
        // the second tap within 2 s finishes the screens and ends the process
        StandInRule.clickExpectingExit(caller.findViewById(R.id.btn_logout));
        assertTrue(caller.isFinishing());
        // destroyed, it leaves no 5 s poll behind
        screen.pause().stop().destroy();
        // Cleared so closeChannels does not destroy the same controller a second time.
        screen = null;
        // mHandler and mGetLocalQueueListTask are read by reflection. After destroy, the handler
        // must hold no pending run of the poll task.
        assertFalse(ReflectionHelpers.<Handler>getField(caller, "mHandler")
                .hasCallbacks(ReflectionHelpers.<Runnable>getField(caller, "mGetLocalQueueListTask")));
    }

    @Test
    public void callingScreenWithNoQueueShowsTheShopNameClockAddressAndPhone() throws Exception {
        // Switches the login to the second shop E1002 with a fresh session from STAND_INS's state,
        // a shop with no queue.
        ShareHelper.setLoginStatus(sp, "E1002", STAND_INS.standIns.state.createSession("E1002", "M02"), "M02", "Harbour Grill");
        final QueueCallerActivity caller = open(sync());
        // The views are set only after loading, so the test waits for both at once instead of
        // checking straight away.
        await("the no-queue view without the logo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return caller.findViewById(R.id.no_queue_layout).getVisibility() == View.VISIBLE
                        && caller.findViewById(R.id.ll_2dfire_logo).getVisibility() == View.GONE;
            }
        });
        View root = caller.getWindow().getDecorView();
        assertEquals("Harbour Grill", text(root, R.id.tv_no_queue_shop_name));
        assertEquals("9 Pier Street", text(root, R.id.tv_shop_address));
        assertEquals("010-5550202", text(root, R.id.tv_shop_phone));
        // Only the HH:mm:ss shape of the clock is checked, since its value depends on when the
        // test runs.
        assertTrue(text(root, R.id.tv_no_queue_time).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void callingScreenFollowsTheTemplateAndLoadsTheShopsQueueConfiguration() throws Exception {
        ShareHelper.setLoginStatus(sp, "E1002", STAND_INS.standIns.state.createSession("E1002", "M02"), "M02", "Harbour Grill");
        // The template is stored before the screen opens, so its creation picks the parts from it.
        // Left type 3 gives CallLeftQrCodeFragment in view_top, right type 1 gives
        // CallRightTwoFragment in queue_layout, and background 5 gives color bg_6 with the light
        // exit icon.
        CallViewTemplateSetting template = new CallViewTemplateSetting();
        template.setSystemDirection(1);
        template.setCallLeftViewType(3);
        template.setCallRightViewType(1);
        template.setCallBgType(5);
        AppSetting.CallViewTemplate.add(app, template);
        QueueCallerActivity caller = open(new Intent(app, QueueCallerActivity.class));
        assertTrue(caller.getSupportFragmentManager().findFragmentById(R.id.view_top) instanceof CallLeftQrCodeFragment);
        assertTrue(caller.getSupportFragmentManager().findFragmentById(R.id.queue_layout) instanceof CallRightTwoFragment);
        // The first child of the content frame is the layout root whose background the template
        // set.
        View root = ((ViewGroup) caller.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(caller.getResources().getColor(R.color.bg_6), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(R.drawable.ic_set_exit_light,
                shadowOf(((ImageView) caller.findViewById(R.id.btn_logout)).getDrawable()).getCreatedFromResId());
        // get_shop_conf of E1002: no pre-audio, speed 1, a rule every 60 s, no custom prefixes
        await("the queue configuration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A NullPointerException while the rule setting is not yet stored counts as not
                // ready, and the poll goes on.
                try {
                    // the prefixes are loaded last
                    return AppSetting.BroadcastRuleSetting.getBroadcastRuleSetting(app).getIntervalTime() == 60
                            && "N012".equals(PrefixUtils.getInstance().getUnModifyCode("N012", "2"));
                } catch (NullPointerException none) {
                    return false;
                }
            }
        });
        // Speed 1 is kept both under the shop's entity-prefixed key and on the platform.
        assertEquals(1, ShareHelper.getIntValue(sp, "E1002_call_voice_play_speed"));
        assertEquals(1, app.getPlatform().getVoiceSpeed());
        assertFalse(app.getPlatform().isPlayPreAudio());
    }

    @Test
    public void lanMasterFeedsTheBoardsAndItsCallsAndBroadcastsAreAnnounced() throws Exception {
        // The sync runs first so the voice clips are downloaded before the LAN master is used.
        Intent next = sync();
        app.saveServerIp("127.0.0.1");
        await("the LAN socket", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isSocketConnect();
            }
        });
        QueueCallerActivity caller = open(next);
        View middle = caller.findViewById(R.id.queue_number_middle);
        // Desk number 1 on the middle board comes from the master's queue list.
        awaitText(middle, R.id.tv_desk_num, "1");
        // the 5 s poll asks the master again
        STAND_INS.standIns.state.take("E1001", "2");
        // Moving the main looper 5 s on the test clock fires the next poll without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitText(middle, R.id.tv_desk_num, "2");

        // 203 with the pre-audio on, normal speed: the downloaded clips, twice (play_num 2)
        List<String> shown = numbersShown(middle);
        // Calls desk 2 of shop E1001 through the console. Eleven clips follow: pre once, then the
        // number sequence twice for the two play_num rounds.
        STAND_INS.standIns.console.call("E1001", "2");
        awaitPlayed(caller, 11);
        assertTrue(shown.contains("B001"));
        // played names each SoundPool sound id by the audionum key whose file it was loaded from,
        // so the order can be compared key by key.
        assertEquals(Arrays.asList("pre", "12", "0", "0", "1", "10", "12", "0", "0", "1", "10"),
                played(caller, clips("pre", "12", "0", "1", "10")));

        // 203 carrying fast speed and no pre-audio: stored, and the fast man clips play
        STAND_INS.standIns.state.applySetting("E1001", 2, "{\"openPreAudio\":0,\"voiceSpeed\":1}");
        try {
            STAND_INS.standIns.state.take("E1001", "2");
            // Earlier plays are cleared so awaitPlayed counts only this call's ten clips, with no
            // pre clip.
            soundPool(caller).clearPlayed();
            STAND_INS.standIns.console.call("E1001", "2");
            awaitPlayed(caller, 10);
        } finally {
            STAND_INS.standIns.state.applySetting("E1001", 2, "{\"openPreAudio\":1,\"voiceSpeed\":0}");
        }
        assertEquals(1, ShareHelper.getIntValue(sp, "E1001_call_voice_play_speed"));
        assertEquals(0, ShareHelper.getIntValue(sp, "E1001_call_voice_open_voice_pre"));
        // At fast speed the b, 0 and 2 clips are the built-in fast_man raw resources, named here
        // by raw id. The closing clip 10 is still the downloaded file.
        Map<String, Object> fast = clips("10");
        fast.put("b", R.raw.fast_man_b);
        fast.put("0", R.raw.fast_man_0);
        fast.put("2", R.raw.fast_man_2);
        assertEquals(Arrays.asList("b", "0", "0", "2", "10", "b", "0", "0", "2", "10"), played(caller, fast));

        // 202: the downloaded broadcast clip
        STAND_INS.standIns.console.broadcast("E1001", "4");
        awaitMedia(file("broadcast4"));
    }

    @Test
    public void pushedCallsAndBroadcastsPlayAndTheBroadcastRuleFillsIdleTime() throws Exception {
        QueueCallerActivity caller = open(sync());
        View large = caller.findViewById(R.id.queue_number_large);
        awaitShown(large);
        List<String> shown = numbersShown(large);
        // The state takes and calls a type 3 number so it holds C001, the code the push names.
        STAND_INS.standIns.state.take("E1001", "3");
        STAND_INS.standIns.state.callNext("E1001", "3");
        // A type -1 push carrying a code is a call. It plays like a console call, with clip 13
        // where the earlier call had 12.
        push("{\"type\":-1,\"uuid\":\"c1\",\"code\":\"C001\",\"seatTypeCode\":\"3\"}");
        awaitPlayed(caller, 11);
        assertTrue(shown.contains("C001"));
        assertEquals(Arrays.asList("pre", "13", "0", "0", "1", "10", "13", "0", "0", "1", "10"),
                played(caller, clips("pre", "13", "0", "1", "10")));

        // A type -1 push carrying broadcastCode instead is a broadcast of clip 3.
        push("{\"type\":-1,\"uuid\":\"b1\",\"broadcastCode\":\"3\"}");
        awaitMedia(file("broadcast3"));
        // the rule: clip 2 every second while idle, then the queue clip (module flag 0)
        push("{\"type\":6,\"uuid\":\"r1\",\"content\":\"{\\\"intervalTime\\\":1,\\\"selectedPositions\\\":[1]}\"}");
        awaitMedia(file("broadcast2"));
        // The queue clip is a raw resource, so its data source is an android.resource URI built
        // from the package name and R.raw.woman_queue.
        awaitMedia(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.woman_queue)));
    }

    @Test
    public void pushesRefreshReloadAndNetworkChangesReRegister() throws Exception {
        // needFilterPushMsg false lets pushes through from the start.
        QueueCallerActivity caller = open(new Intent(app, QueueCallerActivity.class).putExtra("needFilterPushMsg", false));
        View big = caller.findViewById(R.id.queue_number_super);
        awaitShown(big);
        STAND_INS.standIns.state.take("E1001", "4");
        // A type 100 push makes the screen reload its list, so the newly taken number shows desk 1
        // on the super board.
        push("{\"type\":100,\"uuid\":\"l1\"}");
        awaitText(big, R.id.tv_desk_num, "1");

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // Swapping in a disconnected Wi-Fi network and sending CONNECTIVITY_ACTION makes the app
        // drop its push connection, which leaves MissileConsoles IDLE.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MissileConsoles.ConsoleStatus.IDLE, MissileConsoles.instance().getConsoleStatus());
        // Taken while the app is offline, so desk 2 showing below proves the app reloaded after
        // reconnecting.
        STAND_INS.standIns.state.take("E1001", "4");
        // The network info saved earlier is restored before the second connectivity broadcast.
        shadowOf(cm).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitText(big, R.id.tv_desk_num, "2");
        assertEquals(MissileConsoles.ConsoleStatus.LAUNCHED, MissileConsoles.instance().getConsoleStatus());

        // type 1: the banner text is reloaded through QueueUpdateActivity
        push("{\"type\":1,\"uuid\":\"s1\",\"content\":\"{\\\"updateType\\\":5}\"}");
        Intent reload = awaitStarted(caller);
        assertTrue(caller.isFinishing());
        assertEquals(QueueUpdateActivity.class.getName(), reload.getComponent().getClassName());
        assertEquals(5, reload.getIntExtra("updateType", -1));
        // The flag is passed on, so the reload also keeps pushes unfiltered.
        assertFalse(reload.getBooleanExtra("needFilterPushMsg", true));
    }

    @Test
    public void aLogoutErrorCodeLogsOutToTheLauncher() throws Exception {
        // An expired session makes the cloud answer with the logout error code as soon as the
        // screen asks.
        ShareHelper.setLoginStatus(sp, "E1001", "expired", "M01", "莲花面馆");
        QueueCallerActivity caller = open(new Intent(app, QueueCallerActivity.class));
        assertEquals(LauncherActivity.class.getName(), awaitStarted(caller).getComponent().getClassName());
        assertTrue(caller.isFinishing());
        assertFalse(ShareHelper.isLogin(sp));
    }

    @Test
    public void theAliveTimeIsReadAndWrittenBackWithOldEntriesPruned() throws Exception {
        // Two cached alive times: one 25 hours old and one 1 hour old. The screen's write-back
        // must drop the first and keep the second.
        long now = System.currentTimeMillis();
        STAND_INS.standIns.state.updateCallConf("E1001", "{\"macCaches\":{\"old\":" + (now - 25 * 3600 * 1000L)
                + ",\"other\":" + (now - 3600 * 1000L) + "}}");
        open(new Intent(app, QueueCallerActivity.class));
        await("the alive time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the conf stored on STAND_INS holds the app's TCP key, the entry the
                // screen writes for itself.
                return app.getTcpKey() != null && STAND_INS.standIns.state.callConf("E1001").contains(app.getTcpKey());
            }
        });
        String conf = STAND_INS.standIns.state.callConf("E1001");
        assertFalse(conf, conf.contains("\"old\""));
        assertTrue(conf, conf.contains("\"other\""));
    }

    /** Runs QueueUpdateActivity (everything, pushes not filtered); gives the intent it starts. */
    private Intent sync() throws Exception {
        Intent intent = new Intent(app, QueueUpdateActivity.class).putExtra("needFilterPushMsg", false);
        ActivityController<QueueUpdateActivity> update = Robolectric.buildActivity(QueueUpdateActivity.class, intent).setup();
        // Waits for the intent the update screen starts when it is done, then destroys that screen
        // so it leaves nothing running.
        Intent next = awaitStarted(update.get());
        update.pause().stop().destroy();
        return next;
    }

    private QueueCallerActivity open(Intent intent) {
        // Kept in screen so closeChannels destroys it after the test.
        screen = Robolectric.buildActivity(QueueCallerActivity.class, intent).setup();
        return screen.get();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Every wait in this class goes through StandInRule.await with the same limit of 30.
        StandInRule.await(what, condition, 30);
    }

    private static void awaitText(final View parent, final int id, final String pattern) throws Exception {
        await(pattern, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // pattern is a regular expression that must match the whole text, not just a part
                // of it.
                return text(parent, id).matches(pattern);
            }
        });
    }

    private static void awaitShown(final View view) throws Exception {
        await("a view shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isShown is true only when the view and all its parents are visible and attached.
                return view.isShown();
            }
        });
    }

    /** The next activity the given one starts. */
    private void push(String body) {
        // deliver must report that MissileConsoles accepted the body. The main looper is then
        // idled so the work posted by the push runs before the test goes on.
        assertTrue(MissileConsoles.instance().deliver(body));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DataSource file(String key) {
        // The stored value for the key is a file path, read as a URI, so it can be compared with
        // the sources MediaPlayer received.
        return DataSource.toDataSource(app, Uri.parse(ShareHelper.getStringValue(sp, key)));
    }

    private void awaitMedia(final DataSource source) throws Exception {
        await("a broadcast of " + source, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mediaSources.contains(source);
            }
        });
    }

    /** The downloaded call clips of the given keys (audionum + key), by key. */
    private Map<String, Object> clips(String... keys) {
        Map<String, Object> clips = new HashMap<>();
        for (String key : keys) {
            clips.put(key, ShareHelper.getStringValue(sp, "audionum" + key));
        }
        return clips;
    }

    private static ShadowSoundPool soundPool(QueueCallerActivity caller) {
        // Reaches into the activity's mQueueSoundUtils and then its soundPool field by reflection,
        // so renaming either field breaks these tests.
        Object sounds = ReflectionHelpers.getField(caller, "mQueueSoundUtils");
        return shadowOf((SoundPool) ReflectionHelpers.getField(sounds, "soundPool"));
    }

    private static void awaitPlayed(final QueueCallerActivity caller, final int count) throws Exception {
        await(count + " clips", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // playedSounds is the shadow's private list of every play call, read by
                // reflection. At least count plays means the whole expected sequence has been
                // started.
                return ReflectionHelpers.<List<?>>getField(soundPool(caller), "playedSounds").size() >= count;
            }
        });
    }

    /** The clips the call voice played, in order, named by the keys of clips (a path or a raw id each). */
    private static List<String> played(QueueCallerActivity caller, Map<String, Object> clips) {
        ShadowSoundPool pool = soundPool(caller);
        Map<Integer, String> names = new HashMap<>();
        for (Map.Entry<String, Object> clip : clips.entrySet()) {
            // A clip given as an Integer is a raw resource id and is looked up among resource
            // loads; otherwise it is a file path.
            List<ShadowSoundPool.Playback> plays = clip.getValue() instanceof Integer
                    ? pool.getResourcePlaybacks((Integer) clip.getValue()) : pool.getPathPlaybacks((String) clip.getValue());
            for (ShadowSoundPool.Playback play : plays) {
                // Every sound id loaded from this clip gets the clip's key, so a clip loaded more
                // than once still maps.
                names.put(play.soundId, clip.getKey());
            }
        }
        List<String> keys = new ArrayList<>();
        for (ShadowSoundPool.Playback play : ReflectionHelpers.<List<ShadowSoundPool.Playback>>getField(pool, "playedSounds")) {
            // A sound id with no known clip appears as ? plus the id, so a stray clip makes the
            // list comparison fail with a readable entry.
            keys.add(names.containsKey(play.soundId) ? names.get(play.soundId) : "?" + play.soundId);
        }
        return keys;
    }

    /** The numbers a board's number view shows from now on, in order. */
    private static List<String> numbersShown(View board) {
        // The list fills only as the text changes from now on, so callers must take it before the
        // change they want to see.
        final List<String> shown = new ArrayList<>();
        ((TextView) board.findViewById(R.id.tv_number)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged gets the whole new text each time, and that text is recorded.
                shown.add(s.toString());
            }
        });
        return shown;
    }
}
