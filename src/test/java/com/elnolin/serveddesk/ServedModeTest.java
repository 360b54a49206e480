/*
 * Drives the served-mode screens under Robolectric against the StandIns peers, which the class
 * rule starts once with the MQTT broker enabled. Each test starts activities through start, which
 * records their controllers. tearDown then destroys those activities and any MqttReceiveService
 * built here, and closes the application's channels so the next test can bind the same ports.
 * Tests either seed a login into SharedPreferences with logIn or drive the login screen. They then
 * push scans, served notices or file changes through STAND_INS.standIns.console and state, and
 * poll with StandInRule.await until the screens show the result. Reflection helpers reach the
 * private handler and sound pool that the assertions read.
 */
package com.elnolin.serveddesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.elnolin.serveddesk.event.RefreshServedStatusEvent;
import com.elnolin.serveddesk.network.RequestCallback;
import com.elnolin.serveddesk.service.RequestService;
import com.elnolin.serveddesk.service.message.MqttReceiveService;
import com.elnolin.serveddesk.utils.PathUtils;
import com.elnolin.serveddesk.ui.LauncherActivity;
import com.elnolin.serveddesk.ui.served.PromptActivity;
import com.elnolin.serveddesk.ui.served.ServedLoginActivity;
import com.elnolin.serveddesk.ui.served.ServedMainActivity;
import com.elnolin.serveddesk.ui.served.ServedUpdateActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Mqtt;

/** Served mode (J26-J28): QR login, the sync with its calling-flag check, the order-served screen. */
@RunWith(RobolectricTestRunner.class)
public class ServedModeTest {
    /**
     * A class rule, so the peers and the broker start once for all tests rather than per test;
     * true asks for the broker, which the login and order-served tests need.
     */
    @ClassRule
    public static final StandInRule STAND_INS = new StandInRule(true);

    /**
     * Every activity started through start, in start order. The list-refresh test relies on this
     * order: its main screen is its only start, so it reaches that controller as
     * activities.get(0).
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Set only by tests that build the MQTT service; it stays null otherwise, so tearDown skips
     * it.
     */
    private ServiceController<MqttReceiveService> mqtt;

    @After
    public void tearDown() throws Exception {
        // Activities are taken through pause, stop and destroy first, then the service is
        // destroyed, then the application's channels are closed, in that order.
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (mqtt != null) {
            mqtt.destroy();
        }
        StandInRule.closeAppChannels();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible; a null intent, which several
        // tests pass, leaves Robolectric to build a default one.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    private static String next(Activity activity) {
        // Pops the next started intent off the shadow's queue, so a second call gives the activity
        // started after it; if none was started, getComponent on null throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException here.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Runs after whatever the service queued on its connection thread (connect, subscribe). */
    private void awaitMqttThread() throws Exception {
        // The runnable is posted behind whatever mConnHandler already holds. A Handler runs its
        // messages in order, so the countdown means the queued connect and subscribe work has run.
        // The test fails if that takes more than 20 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        ((Handler) field(mqtt.get(), "mConnHandler")).post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }


    @Test
    public void servedTileShowsTheQrAndAScanLogsInThroughMqtt() throws Exception {
        final ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
        // The service is created before the launcher, so its connection work is queued by the time
        // the login screen waits for it.
        mqtt = Robolectric.buildService(MqttReceiveService.class).create();
        final LauncherActivity launcher = start(LauncherActivity.class, null);
        // The served tile is clicked only once the launcher's dialog is gone.
        StandInRule.await("update check", () -> !launcher.isDialogShowing(), 20);
        launcher.findViewById(R.id.sel_served_layout).performClick();
        assertTrue(app.getPlatform().isServed());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ServedLoginActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric records started intents but does not launch them, so the login screen is
        // built here from the recorded intent.
        final ServedLoginActivity login = start(ServedLoginActivity.class, next);
        // The queued connect and subscribe must have run before the scan is published further
        // down, or the notice would reach no subscribed client.
        awaitMqttThread();
        // showsQr decodes the image and compares it with the code id the StandIns state issued
        // last; it is false while the placeholder still shows.
        StandInRule.await("QR code", () -> StandInRule.showsQr((ImageView) login.findViewById(R.id.image_login_qr),
                STAND_INS.standIns.state.lastCodeId()), 20);
        String codeId = STAND_INS.standIns.state.lastCodeId();
        assertEquals(app.getString(R.string.app_name_served), ((TextView) login.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("版本 1.0.0", ((TextView) login.findViewById(R.id.tv_version_name)).getText().toString());

        // A served-order notice on the same topic holds no login: the screen says so and still logs in.
        STAND_INS.standIns.console.publish(Mqtt.SERVED_TOPICS[0], "{}");
        StandInRule.await("the shop info toast", () -> app.getString(R.string.toast_shopinfo_error)
                .equals(ShadowToast.getTextOfLatestToast()), 20);
        // Member M01 scans the latest code; the assertions that follow expect this to log in as
        // entity E1001.
        STAND_INS.standIns.console.scan(codeId, "M01");
        StandInRule.await("login", () -> login.isFinishing(), 20);
        assertEquals("E1001", ShareHelper.getEntityId(ShareHelper.getSp(app)));
        assertEquals(ServedUpdateActivity.class.getName(), next(login));
    }

    @Test
    public void statusCheckTwoMinutesAfterTheQrRefusesAnInvalidLoginAndAcceptsAValidOne() throws Exception {
        ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
        // view_type 2 is the value logIn writes for these served screens; it is set here directly
        // because the launcher tile that would set it is skipped.
        ShareHelper.setIntValue(ShareHelper.getSp(app), "view_type", 2);
        final ServedLoginActivity login = start(ServedLoginActivity.class, null);
        final ImageView qr = (ImageView) login.findViewById(R.id.image_login_qr);
        StandInRule.await("QR code", () -> StandInRule.showsQr(qr, STAND_INS.standIns.state.lastCodeId()), 20);
        // Tapping the image fetches a new code.
        final String first = STAND_INS.standIns.state.lastCodeId();
        qr.performClick();
        StandInRule.await("new QR code", () -> !first.equals(STAND_INS.standIns.state.lastCodeId())
                && StandInRule.showsQr(qr, STAND_INS.standIns.state.lastCodeId()), 20);

        // A member bound to no shop scans: the check finds no shop, says so and shows a new code.
        final String second = STAND_INS.standIns.state.lastCodeId();
        STAND_INS.standIns.console.scan(second, "M09");
        // Moves the main looper's clock on two minutes, so the status check that the login screen
        // schedules after showing the code runs now instead of in real time.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        StandInRule.await("a third code", () -> !second.equals(STAND_INS.standIns.state.lastCodeId())
                && StandInRule.showsQr(qr, STAND_INS.standIns.state.lastCodeId()), 20);
        assertEquals(app.getString(R.string.toast_shopinfo_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShareHelper.isLogin(ShareHelper.getSp(app)));

        STAND_INS.standIns.console.scan(STAND_INS.standIns.state.lastCodeId(), "M02");
        // The same two-minute jump runs the check for M02, whose shop is found, so this time the
        // screen logs in.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        StandInRule.await("login", () -> login.isFinishing(), 20);
        assertEquals("E1001", ShareHelper.getEntityId(ShareHelper.getSp(app)));
        // The scanning member is stored along with the entity.
        assertEquals("M02", ShareHelper.getStringValue(ShareHelper.getSp(app), "member_id"));
        assertEquals(ServedUpdateActivity.class.getName(), next(login));
    }

    /**
     * Puts the preferences in the state the served screens expect after a QR login: the served
     * view type and a session that the StandIns state created for this entity and member, so
     * requests made with it are accepted. The preferences are returned for the assertions.
     */
    private SharedPreferences logIn(String entityId, String memberId) {
        SharedPreferences sp = ShareHelper.getSp(RuntimeEnvironment.getApplication());
        ShareHelper.setIntValue(sp, "view_type", 2);
        ShareHelper.setLoginStatus(sp, entityId, STAND_INS.standIns.state.createSession(entityId, memberId), memberId, "");
        return sp;
    }

    @Test
    public void syncWithCallingFlagOneStoresVoiceBannersAndVideoThenOpensTheMainScreen() throws Exception {
        SharedPreferences sp = logIn("E1001", "M01");
        // A voice pack whose download fails keeps no version, so the sync fetches it again.
        STAND_INS.standIns.state.setBaseUrl("http://localhost:1");
        // The callback is empty: only the request's effect on the stored settings matters here.
        RequestService.getVoiceSetting(RuntimeEnvironment.getApplication(), "2", new RequestCallback<Boolean>() {
        });
        STAND_INS.standIns.state.setBaseUrl(STAND_INS.standIns.cloud.baseUrl());
        final ServedUpdateActivity update = start(ServedUpdateActivity.class, null);
        StandInRule.await("sync", () -> update.isFinishing(), 30);
        assertEquals(ServedMainActivity.class.getName(), next(update));
        // These values are the settings the sync stored for E1001: play_voice_apply "1", play_num
        // 2 and voice_ver "1" (the voice pack was fetched again).
        assertEquals("1", ShareHelper.getStringValue(sp, "play_voice_apply"));
        assertEquals(2, ShareHelper.getIntValue(sp, "play_num"));
        assertEquals("1", ShareHelper.getStringValue(sp, "voice_ver"));
        // audionum10 holds the path of a downloaded voice file, which must exist on disk.
        assertTrue(new File(ShareHelper.getStringValue(sp, "audionum10")).isFile());
        assertEquals(Arrays.asList(STAND_INS.standIns.cloud.baseUrl() + "/files/banner1.png",
                STAND_INS.standIns.cloud.baseUrl() + "/files/banner2.png"), ShareHelper.getBannerUrls(sp));
        assertTrue(PathUtils.isExitVideo(ShareHelper.getStringValue(sp, "video_url")));
        // The loading label is left showing the downloading string formatted with 0.
        assertEquals(update.getString(R.string.video_update_downloading, 0),
                ((TextView) update.findViewById(R.id.tv_loading)).getText().toString());
    }

    @Test
    public void syncWithAnotherCallingFlagOpensThePromptAndLogsOut() throws Exception {
        // E1002's calling flag is set to 2 before the session is made, so the sync's check reads a
        // flag other than 1.
        STAND_INS.standIns.state.setCallingFlag("E1002", 2);
        SharedPreferences sp = logIn("E1002", "M02");
        final ServedUpdateActivity update = start(ServedUpdateActivity.class, null);
        StandInRule.await("prompt", () -> update.isFinishing(), 30);
        Intent prompt = shadowOf(update).getNextStartedActivity();
        assertEquals(PromptActivity.class.getName(), prompt.getComponent().getClassName());
        assertFalse(ShareHelper.isLogin(sp));
        // The prompt screen is built from the recorded intent so that its text can be read.
        assertEquals(update.getString(R.string.calling_not_enabled),
                ((TextView) start(PromptActivity.class, prompt).findViewById(R.id.tv_prompt)).getText().toString());
    }

    @Test
    public void failedCallingFlagRequestLogsOutAndSaysSo() throws Exception {
        SharedPreferences sp = logIn("E1001", "M01");
        // The session is replaced by a token that createSession did not return here, so the
        // calling-flag request is refused.
        ShareHelper.setLoginStatus(sp, "E1001", "S-expired", "M01", "");
        start(ServedUpdateActivity.class, null);
        StandInRule.await("logout", () -> !ShareHelper.isLogin(sp), 20);
        StandInRule.await("toast", () -> RuntimeEnvironment.getApplication().getString(R.string.get_calling_flag_error)
                .equals(ShadowToast.getTextOfLatestToast()), 5);
    }

    @Test
    public void failedSyncRequestShowsTheRetryIgnoreBox() throws Exception {
        // The banner video is missing on the file host: its download fails.
        STAND_INS.standIns.state.setFiles("E1001", "1", "[{\"downloadUrl\":\"gone.mp4\",\"applyTo\":1,\"status\":1}]");
        try {
            logIn("E1001", "M01");
            final ServedUpdateActivity update = start(ServedUpdateActivity.class, null);
            final TextView message = (TextView) update.findViewById(R.id.msg_txt);
            // The box is taken as the message's grandparent view; its visibility is what shows or
            // hides the retry and ignore choices.
            final View box = (View) message.getParent().getParent();
            StandInRule.await("fail box", () -> box.getVisibility() == View.VISIBLE, 30);
            assertEquals(update.getString(R.string.update_video_fail), message.getText().toString());
            // Retry runs the sync again, which fails again.
            update.findViewById(R.id.cancel_btn).performClick();
            // Retry hides the box at once, before the new sync fails and shows it again.
            assertFalse(box.getVisibility() == View.VISIBLE);
            StandInRule.await("fail box again", () -> box.getVisibility() == View.VISIBLE, 30);
            // Ignore goes on to the main screen.
            update.findViewById(R.id.confirm_btn).performClick();
            StandInRule.await("main screen", () -> update.isFinishing(), 10);
            assertEquals(ServedMainActivity.class.getName(), next(update));
        } finally {
            STAND_INS.standIns.state.setFiles("E1001", "1", "[{\"downloadUrl\":\"video1.mp4\",\"applyTo\":3,\"status\":1}]");
        }
    }

    private static List<String> numbers(RecyclerView grid) {
        // Each position is bound into a fresh holder instead of reading laid-out children, so
        // numbers scrolled off screen are counted too and the order is the adapter's. An empty
        // adapter gives an empty list.
        RecyclerView.Adapter adapter = grid.getAdapter();
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            numbers.add(((TextView) holder.itemView.findViewById(R.id.tv_number)).getText().toString());
        }
        return numbers;
    }

    /** The MessageBox or AlertBox overlay of the screen that shows this message. */
    private static View overlay(Activity activity, int message) {
        // Only direct children of frag_main are searched. A child without msg_txt is skipped, the
        // first child whose text matches wins, and AssertionError is thrown if none matches.
        ViewGroup host = (ViewGroup) activity.findViewById(R.id.frag_main);
        for (int i = 0; i < host.getChildCount(); i++) {
            TextView text = (TextView) host.getChildAt(i).findViewById(R.id.msg_txt);
            if (text != null && text.getText().toString().equals(activity.getString(message))) {
                return host.getChildAt(i);
            }
        }
        throw new AssertionError("no overlay " + activity.getString(message));
    }

    private ServedMainActivity startMainScreen(boolean withMqtt) throws Exception {
        // Every MediaPlayer data source is reported as 100 ms long with no preparation delay, so
        // prepare on the video path completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        if (withMqtt) {
            mqtt = Robolectric.buildService(MqttReceiveService.class).create();
        }
        ServedMainActivity main = start(ServedMainActivity.class, null);
        if (withMqtt) {
            awaitMqttThread();
        }
        return main;
    }

    @Test
    public void orderServedScreenShowsTheListsAnnouncesANewlyServedNumberAndLogsOut() throws Exception {
        final SharedPreferences sp = logIn("E1001", "M01");
        // The sync runs first so the voice pack, banners and video are stored before the main
        // screen reads them.
        final ServedUpdateActivity update = start(ServedUpdateActivity.class, null);
        StandInRule.await("sync", () -> update.isFinishing(), 30);
        final ServedMainActivity main = startMainScreen(true);
        final RecyclerView served = (RecyclerView) main.findViewById(R.id.rcv_served);
        final RecyclerView coming = (RecyclerView) main.findViewById(R.id.rcv_coming);
        StandInRule.await("lists", () -> numbers(served).equals(Arrays.asList("1004", "1003"))
                && numbers(coming).equals(Arrays.asList("1005", "1006")), 20);

        // The banner holds the two images and plays the downloaded video.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.image_banner)).getChildCount());
        VideoView video = (VideoView) main.findViewById(R.id.video_view);
        assertEquals(PathUtils.getVideoPath(ShareHelper.getStringValue(sp, "video_url")), shadowOf(video).getVideoURIString());
        // A player prepared on the video's URI is handed to the VideoView's prepared listener. The
        // screen's muting then acts on a player whose volume the shadow records, starting at 1.
        final MediaPlayer player = new MediaPlayer();
        player.setDataSource(shadowOf(video).getVideoURIString());
        player.prepare();
        player.setVolume(1, 1);
        shadowOf(video).getOnPreparedListener().onPrepared(player);

        // The order is ready: the MQTT notice refreshes the lists and the number is spoken twice
        // (play_num 2) with the downloaded voice pack, the video muted meanwhile.
        final ShadowSoundPool voice = voice(main);
        STAND_INS.standIns.console.serve("E1001", "1005");
        StandInRule.await("1005 served", () -> numbers(served).equals(Arrays.asList("1004", "1003", "1005"))
                && numbers(coming).equals(Arrays.asList("1006")), 20);
        StandInRule.await("video muted", () -> shadowOf(player).getLeftVolume() == 0f, 10);
        // play_num 2 means 1005 is spoken twice. One announcement plays audionum10 once, audionum1
        // once, audionum0 twice (the two zeros) and audionum5 once, so the totals are 2, 2, 4 and
        // 2. audionum4 stays at 0 because 1004, already served, is not spoken.
        StandInRule.await("announced", () -> voice.getPathPlaybacks(ShareHelper.getStringValue(sp, "audionum10")).size() == 2, 20);
        assertEquals(2, voice.getPathPlaybacks(ShareHelper.getStringValue(sp, "audionum1")).size());
        assertEquals(4, voice.getPathPlaybacks(ShareHelper.getStringValue(sp, "audionum0")).size());
        assertEquals(2, voice.getPathPlaybacks(ShareHelper.getStringValue(sp, "audionum5")).size());
        assertEquals(0, voice.getPathPlaybacks(ShareHelper.getStringValue(sp, "audionum4")).size());
        StandInRule.await("video sound back", () -> shadowOf(player).getLeftVolume() == 1f, 10);
        // the new row's add animation has ended and handed its holder back to the list
        assertTrue(served.findViewHolderForAdapterPosition(2).isRecyclable());

        // Back asks, Back again keeps the screen; the button asks and confirming logs out.
        View ask = overlay(main, R.string.logout_tip);
        // The first Back shows the logout question and the second Back hides it again; neither
        // logs out.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, ask.getVisibility());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ask.getVisibility() == View.VISIBLE);
        assertTrue(ShareHelper.isLogin(sp));
        main.findViewById(R.id.btn_logout).performClick();
        assertEquals(View.VISIBLE, ask.getVisibility());
        ask.findViewById(R.id.confirm_btn).performClick();
        assertFalse(ShareHelper.isLogin(sp));
        assertTrue(main.isFinishing());
        assertEquals(LauncherActivity.class.getName(), next(main));
    }

    @Test
    public void aBannerVideoRemovedAfterItPlayedIsNotStartedAgain() throws Exception {
        String url = STAND_INS.standIns.cloud.baseUrl() + "/files/removed.mp4";
        // An empty file at the video path is enough for the screen to treat the video as
        // downloaded.
        File file = new File(PathUtils.getVideoPath(url));
        assertTrue(file.createNewFile());
        ShareHelper.setStringValue(logIn("E1002", "M02"), "video_url", url);
        // No MQTT service is built: this test only needs the banner and video to take turns.
        ServedMainActivity main = startMainScreen(false);
        VideoView video = (VideoView) main.findViewById(R.id.video_view);
        View banner = main.findViewById(R.id.image_banner);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // A second of looper time after prepared leaves the video playing and the banner gone.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, banner.getVisibility());

        // The file is removed, the player stops with an error and the banner takes its turn.
        assertTrue(file.delete());
        video.stopPlayback();
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // A minute of looper time lets the screen react to the error and hand the turn back to the
        // banner.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** The SoundPool the served grid speaks the numbers with. */
    private static ShadowSoundPool voice(ServedMainActivity main) throws Exception {
        Object fragment = main.getFragmentManager().findFragmentById(R.id.served_fragment_container);
        // Two reflective reads: the fragment's mSoundUtils, then that object's soundPool, each
        // declared on its own runtime class.
        return shadowOf((SoundPool) field(field(fragment, "mSoundUtils"), "soundPool"));
    }

    /** Counts the list refreshes that MQTT notices caused, once the grids have taken them. */
    public static class NoticeRefreshes {
        /**
         * Atomic, though onRefresh runs on the main thread; only events whose isNotify is true are
         * counted, so other refreshes do not change the count.
         */
        final AtomicInteger count = new AtomicInteger();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onRefresh(RefreshServedStatusEvent event) {
            if (event.isNotify()) {
                count.incrementAndGet();
            }
        }
    }

    @Test
    public void announcementNeedsThePlayVoiceSettingAndSkipsARepeatAlreadyAnnounced() throws Exception {
        SharedPreferences sp = logIn("E1002", "M02");
        // "2" is a play-voice value under which numbers are still announced, as the 2001 wait
        // shows; play_num 1 speaks each number once.
        ShareHelper.setStringValue(sp, "play_voice_apply", "2");
        ShareHelper.setIntValue(sp, "play_num", 1);
        final ServedMainActivity main = startMainScreen(true);
        final ShadowSoundPool voice = voice(main);
        final NoticeRefreshes refreshes = new NoticeRefreshes();
        // Registered on the default bus; unregistered in finally so the counter does not outlive
        // the test.
        EventBus.getDefault().register(refreshes);
        try {
            StandInRule.await("lists", () -> numbers((RecyclerView) main.findViewById(R.id.rcv_coming)).contains("2001"), 20);
            STAND_INS.standIns.console.serve("E1002", "2001");
            StandInRule.await("2001 announced", () -> voice.getResourcePlaybacks(R.raw.woman_1).size() == 1, 20);
            // A notice that changes nothing replays the first number, 2001, which the stand-in
            // shows at the version announced already: skipped, so 2002 is announced next.
            STAND_INS.standIns.console.publish(Mqtt.SERVED_TOPICS[0], "{}");
            // Two refreshes: the one from 2001's notice and the one from this empty notice.
            StandInRule.await("refresh", () -> refreshes.count.get() == 2, 20);
            STAND_INS.standIns.console.serve("E1002", "2002");
            // The totals are cumulative. 2001 played woman_2 once and 2002 plays it twice, giving
            // 3; woman_suffix is played once per announced number, giving 2.
            StandInRule.await("2002 announced", () -> voice.getResourcePlaybacks(R.raw.woman_suffix).size() == 2
                    && voice.getResourcePlaybacks(R.raw.woman_2).size() == 3, 20);
            assertEquals(1, voice.getResourcePlaybacks(R.raw.woman_1).size());

            // With the play-voice setting off, a newly served number is not announced.
            ShareHelper.setStringValue(sp, "play_voice_apply", "0");
            STAND_INS.standIns.console.serve("E1002", "2003");
            // Count 4 (2002's notice, then 2003's) confirms that 2003's refresh happened although
            // nothing was spoken.
            StandInRule.await("refresh", () -> refreshes.count.get() == 4, 20);
            ShareHelper.setStringValue(sp, "play_voice_apply", "1");
            STAND_INS.standIns.console.serve("E1002", "2004");
            StandInRule.await("2004 announced", () -> voice.getResourcePlaybacks(R.raw.woman_4).size() == 1
                    && voice.getResourcePlaybacks(R.raw.woman_suffix).size() == 3, 20);
            // woman_3 never played, so 2003 was not announced even after the setting came back on.
            assertEquals(0, voice.getResourcePlaybacks(R.raw.woman_3).size());
        } finally {
            EventBus.getDefault().unregister(refreshes);
        }
    }

    @Test
    public void listRefreshesOnResumeAndEveryTwoMinutesTurnsPagesAndAlertsWhileItFails() throws Exception {
        logIn("E1002", "M02");
        final ServedMainActivity main = startMainScreen(false);
        final RecyclerView served = (RecyclerView) main.findViewById(R.id.rcv_served);
        // The number is served in the StandIns state without an MQTT notice, so only the refresh
        // on resume can bring it in.
        STAND_INS.standIns.state.serve("E1002", "3001");
        activities.get(0).pause().resume();
        StandInRule.await("refresh on resume", () -> numbers(served).contains("3001"), 20);

        final View alert = overlay(main, R.string.toast_get_servedlist_fail);
        // With the cloud stopped, the refresh on resume fails and the screen shows the alert; the
        // finally block restarts the cloud on the same two ports.
        STAND_INS.standIns.cloud.stop();
        try {
            activities.get(0).pause().resume();
            StandInRule.await("alert", () -> alert.getVisibility() == View.VISIBLE, 30);
        } finally {
            STAND_INS.standIns.cloud.start(18080, 80);
        }
        // Eleven numbers, 3002 to 3012, are served and eleven new orders, 4002 to 4012, are added,
        // giving more than a page in each grid.
        for (int i = 3002; i <= 3012; i++) {
            STAND_INS.standIns.state.serve("E1002", String.valueOf(i));
            STAND_INS.standIns.state.order("E1002", String.valueOf(i + 1000));
        }
        final RecyclerView coming = (RecyclerView) main.findViewById(R.id.rcv_coming);
        // Two minutes later (the clock jumps: the grids' own timers run once, not every 2 s).
        ShadowSystemClock.advanceBy(2, TimeUnit.MINUTES);
        StandInRule.await("refresh after two minutes", () -> numbers(served).contains("3012")
                && numbers(coming).contains("4012") && alert.getVisibility() != View.VISIBLE, 20);

        // More than a page (10 served, 8 coming): each grid shows its newest, then turns to its
        // first page.
        final LinearLayoutManager servedGrid = (LinearLayoutManager) served.getLayoutManager();
        final LinearLayoutManager comingGrid = (LinearLayoutManager) coming.getLayoutManager();
        // Each grid is first scrolled so that its last item is visible.
        StandInRule.await("last pages", () -> servedGrid.findLastVisibleItemPosition() == numbers(served).size() - 1
                && comingGrid.findLastVisibleItemPosition() == numbers(coming).size() - 1, 5);
        assertTrue(servedGrid.findFirstVisibleItemPosition() > 0 && comingGrid.findFirstVisibleItemPosition() > 0);
        // Ten seconds of system clock plus two seconds of looper time let each grid's page timer
        // turn back to its first page.
        ShadowSystemClock.advanceBy(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        StandInRule.await("first pages", () -> servedGrid.findFirstVisibleItemPosition() == 0
                && comingGrid.findFirstVisibleItemPosition() == 0, 5);
    }
}
