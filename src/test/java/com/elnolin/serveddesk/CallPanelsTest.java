/*
 * Robolectric tests of the calling screen's two panels. Each test stores a template with left and
 * right view types, logs a member in through ShareHelper with a session from
 * STAND_INS.standIns.state, starts QueueUpdateActivity and follows the activity it launches to
 * QueueCallerActivity. Server data come from that state, and pushes are fed as JSON strings
 * through MissileConsoles.instance().deliver. The tests then poll with StandInRule.await until the
 * view shows the expected text, image or count. Helpers such as call and openBeforeShopQr change
 * the shared state, and close tears the screen down after each test.
 */
package com.elnolin.serveddesk;

import static com.elnolin.serveddesk.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.elnolin.banner.Banner;
import com.elnolin.missile.MissileConsoles;
import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.event.TemplateSettingChangedEvent;
import com.elnolin.serveddesk.model.InstanceDanMuVo;
import com.elnolin.serveddesk.model.setting.CallViewTemplateSetting;
import com.elnolin.serveddesk.ui.queue.QueueCallerActivity;
import com.elnolin.serveddesk.ui.queue.QueueUpdateActivity;
import com.elnolin.serveddesk.utils.PathUtils;
import com.elnolin.serveddesk.widget.CallNumberView;
import com.elnolin.serveddesk.widget.DefaultQueueNumber;
import com.elnolin.serveddesk.widget.VideoPlayerDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

/**
 * The calling screen's left and right panels as QueueCallerActivity hosts them (template stored
 * with AppSetting.CallViewTemplate), reached through QueueUpdateActivity like after a login.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPanelsTest {
    /**
     * Static ClassRule built once for the whole class, so every test uses the same
     * STAND_INS.standIns.state. Changes a test makes there, such as files or called numbers, can
     * still be in place when a later test runs.
     */
    @ClassRule
    public static final StandInRule STAND_INS = new StandInRule(false);
    /**
     * Every expected image and video url starts with this base. A relative downloadUrl in the
     * state, such as video1.mp4, ends up as this base followed by that name.
     */
    private static final String FILES = "http://localhost:18080/files/";
    /**
     * Kept so that close can tear the screen down after each test. A test that destroys the screen
     * itself sets this to null to prevent a second teardown.
     */
    private ActivityController<QueueCallerActivity> caller;

    @After
    public void close() {
        // Null when open never got that far or the test already destroyed the screen.
        if (caller != null) {
            // Steps down through pause, stop and destroy in order, so the screen's callback for
            // each state runs as in a real exit.
            caller.pause().stop().destroy();
        }
        // Runs whether or not a screen was built, and only after any screen is gone.
        StandInRule.closeAppChannels();
    }

    /**
     * Logs entityId and memberId in, stores a template with the given left and right view types,
     * and follows QueueUpdateActivity to the QueueCallerActivity it starts; the screen is also
     * kept in caller. Every test except the last builds its screen here.
     */
    private QueueCallerActivity open(String entityId, String memberId, int left, int right) throws Exception {
        ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
        // Gives every data source a 100 ms duration and no preparation delay, so the shadowed
        // VideoView can prepare whatever file the screen plays.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShareHelper.setIntValue(ShareHelper.getSp(app), "view_type", 1);
        // The session is created in the STAND_INS state for this entity and member, so it matches
        // the data the tests change there.
        ShareHelper.setLoginStatus(ShareHelper.getSp(app), entityId,
                STAND_INS.standIns.state.createSession(entityId, memberId), memberId, null);
        CallViewTemplateSetting template = new CallViewTemplateSetting();
        template.setCallLeftViewType(left);
        template.setCallRightViewType(right);
        // Stored before any activity is built. A change after the screen is up needs a
        // TemplateSettingChangedEvent, as noQueueShowsVideoDialogUntilACall shows.
        AppSetting.CallViewTemplate.add(app, template);
        // setup drives the activity through create, start and resume in one call.
        QueueUpdateActivity update = Robolectric.buildActivity(QueueUpdateActivity.class,
                new Intent().putExtra("needFilterPushMsg", false)).setup().get();
        // A one-element array, because a lambda cannot assign a local variable.
        final Intent[] next = new Intent[1];
        // The condition stores what it finds, so the first non-null started intent is kept. The
        // wait ends as soon as anything is started, and the next line checks that it is the
        // calling screen.
        StandInRule.await("the calling screen", () -> (next[0] = shadowOf(update).getNextStartedActivity()) != null, 30);
        assertEquals(QueueCallerActivity.class.getName(), next[0].getComponent().getClassName());
        // Built from that intent, so the calling screen receives the extras QueueUpdateActivity
        // put in it.
        caller = Robolectric.buildActivity(QueueCallerActivity.class, next[0]).setup();
        return caller.get();
    }

    /** Opens E1001's calling screen while the shop has no QR code yet; it has one a second later. */
    private QueueCallerActivity openBeforeShopQr(int left, int right) throws Exception {
        // Reads the state's field named data by reflection and walks to shops, then E1001. path
        // yields a missing node rather than null for an absent key, so a changed tree makes this
        // cast throw.
        ObjectNode shop = (ObjectNode) ReflectionHelpers.<JsonNode>getField(STAND_INS.standIns.state, "data")
                .path("shops").path("E1001");
        JsonNode qr;
        // Both the removal and the restore hold the state's monitor, so neither interleaves with
        // other code that synchronizes on that object.
        synchronized (STAND_INS.standIns.state) {
            // remove returns the old node, which is kept for the restore.
            qr = shop.remove("qrContent");
        }
        // The finally puts the code back even when open fails, so later tests still find it. It
        // runs about a second after open returns, so only the screen's first fetch misses the
        // code.
        try {
            QueueCallerActivity activity = open("E1001", "M01", left, right);
            Thread.sleep(1000); // the screen's first fetch gets no code
            return activity;
        } finally {
            synchronized (STAND_INS.standIns.state) {
                shop.set("qrContent", qr);
            }
        }
    }

    private static View panel(QueueCallerActivity activity, int container) {
        // Throws a NullPointerException when no fragment sits in that container.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        return fragment.getView();
    }

    /** The image URLs the image views in a banner or strip load. */
    private static List<Object> pages(ViewGroup banner) throws Exception {
        List<Object> urls = new ArrayList<>();
        for (int i = 0; i < banner.getChildCount(); i++) {
            // Each child's tag is expected to hold an object with a declared field named model.
            // getDeclaredField searches only that exact class, not its superclasses, and a child
            // without a tag throws.
            Object request = banner.getChildAt(i).getTag();
            Field model = request.getClass().getDeclaredField("model");
            model.setAccessible(true);
            urls.add(model.get(request));
        }
        return urls;
    }

    /**
     * A guest takes a number and the next waiting one is called, pushed as the missile channel
     * delivers it.
     */
    private static String call(String entityId, String seatTypeCode) {
        // take adds one waiting number and callNext calls the next one. Both change only the
        // state; the screen learns of the call through the push below.
        STAND_INS.standIns.state.take(entityId, seatTypeCode);
        String number = STAND_INS.standIns.state.callNext(entityId, seatTypeCode);
        // The uuid contains the number, so each call sends a distinct message. assertTrue fails
        // the test when deliver returns false.
        assertTrue(MissileConsoles.instance().deliver("{\"type\":-1,\"uuid\":\"call-" + number + "\",\"code\":\""
                + number + "\",\"seatTypeCode\":\"" + seatTypeCode + "\"}"));
        return number;
    }

    /** What the stand-in now tells of the shop's first seat type: current, last taken, waiting count. */
    private static String[] firstSeat(String entityId) {
        // Read from the state rather than the screen, so the expected values follow whatever
        // earlier calls left there. Index 0 is the first seat type.
        JsonNode seat = STAND_INS.standIns.state.seatList(entityId).get(0);
        return new String[]{seat.path("currentQueueNo").asText(), seat.path("lastQueueNo").asText(),
                seat.path("seatQueueCount").asText()};
    }

    /** Every text the view shows from now on. */
    private static List<String> texts(View root, int id) {
        // Records only texts set after this call, so tests register it before the push. A number
        // that is replaced quickly, as during an animation, is still caught because every change
        // is kept.
        final List<String> seen = new ArrayList<>();
        ((TextView) root.findViewById(id)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the whole new text, so each entry holds a full value rather than only the
                // changed part.
                seen.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return seen;
    }

    @Test
    public void leftDefaultAndRightDefault() throws Exception {
        ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
        // English, so the seat type label reads Small(1-2) further down.
        app.switchLanguage("LANGUAGE_ENGLISH");
        // An old video file on disk, also named in video_url. The screen is expected to delete it
        // once the shop video has downloaded.
        File stale = new File(PathUtils.getVideoPath(FILES + "old.mp4"));
        stale.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so a file left behind by an
        // earlier run fails the test here.
        assertTrue(stale.createNewFile());
        ShareHelper.setStringValue(ShareHelper.getSp(app), "video_url", FILES + "old.mp4");
        QueueCallerActivity activity = open("E1001", "M01", 0, 0);

        // left: marquee with the shop's banner text, banner images, the shop video downloaded and played
        View left = panel(activity, R.id.view_left);
        assertEquals("欢迎光临 Welcome", text(left, R.id.tv_banner_marquee));
        Banner banner = left.findViewById(R.id.image_banner);
        List<Object> shown = pages(banner);
        // Only the last two children are compared, so anything the banner puts before its pages is
        // ignored. The banner needs at least two children.
        assertEquals(Arrays.asList(FILES + "banner1.png", FILES + "banner2.png"), shown.subList(shown.size() - 2, shown.size()));
        VideoView video = left.findViewById(R.id.video_view);
        String path = PathUtils.getVideoPath(FILES + "video2.mp4");
        // Compared with the local path rather than the url, so this waits for the downloaded copy
        // to play; the next line checks that the file exists.
        StandInRule.await("shop video playing", () -> path.equals(shadowOf(video).getVideoURIString()), 30);
        assertTrue(new File(path).isFile());
        assertFalse(stale.exists());

        // right: shop name, per seat type the current number, waiting count and translated type
        View right = panel(activity, R.id.queue_layout);
        assertEquals("莲花面馆", text(right, R.id.tv_shop_name));
        StandInRule.await("clock", () -> text(right, R.id.tv_queue_time).matches("\\d\\d:\\d\\d:\\d\\d"), 10);
        View small = right.findViewById(R.id.queue_number_small);
        String[] seat = firstSeat("E1001");
        // Waits until the small board shows the state's current number for the first seat type.
        StandInRule.await("seat list", () -> text(small, R.id.tv_number).equals(seat[0]), 20);
        assertEquals(seat[2], text(small, R.id.tv_desk_num));
        assertEquals("Small(1-2)", text(small, R.id.tv_desk_type));
        // A seat type with no current number shows a dash.
        assertEquals("—", text(right.findViewById(R.id.queue_number_middle), R.id.tv_number));
        // INVISIBLE rather than GONE, so the board still takes up its space in the layout.
        assertEquals(View.INVISIBLE, right.findViewById(R.id.queue_number_super_large).getVisibility());

        // a call animates the number and mutes the video until the announcement ends
        final List<Float> volumes = new ArrayList<>();
        // The prepared listener is called by hand with an anonymous MediaPlayer that records the
        // left volume of each setVolume. Muting for the call and restoring afterwards gives [0.0,
        // 1.0].
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public void setVolume(float leftVolume, float rightVolume) {
                volumes.add(leftVolume);
            }
        });
        // Registered before the call, so every text of the animation is seen.
        List<String> numbers = texts(small, R.id.tv_number);
        String called = call("E1001", "1");
        StandInRule.await("called number", () -> numbers.contains(called), 20);
        StandInRule.await("video voice back", () -> volumes.equals(Arrays.asList(0f, 1f)), 20);

        // a marketing push swaps the images
        assertTrue(MissileConsoles.instance().deliver("{\"type\":8,\"uuid\":\"m1\",\"content\":\"[{\\\"picUrl\\\":\\\""
                + FILES + "pic1.png\\\"}]\"}"));
        // The pushed content is a JSON array serialized into a string, hence the doubly escaped
        // quotes. The new picture is expected ahead of the two banner images.
        StandInRule.await("marketing picture", () -> pages(banner).equals(Arrays.<Object>asList(FILES + "pic1.png",
                FILES + "banner1.png", FILES + "banner2.png")), 20);
    }

    /** A settings push of update type 7 or 1 fetches the shop's or the banner's video list again. */
    @Test
    public void settingPushReloadsVideos() throws Exception {
        // Right view type 1 here; only the left panel's video is checked.
        VideoView video = panel(open("E1001", "M01", 0, 1), R.id.view_left).findViewById(R.id.video_view);
        File video1 = new File(PathUtils.getVideoPath(FILES + "video1.mp4"));
        File video2 = new File(PathUtils.getVideoPath(FILES + "video2.mp4"));
        StandInRule.await("shop video playing", () -> video2.getPath().equals(shadowOf(video).getVideoURIString()), 30);

        // setFiles puts a list for update type 7 into the state, and the push with updateType 7
        // makes the screen fetch it. The relative video1.mp4 resolves to FILES followed by that
        // name.
        STAND_INS.standIns.state.setFiles("E1001", "7", "[{\"downloadUrl\":\"video1.mp4\"}]");
        assertTrue(MissileConsoles.instance().deliver("{\"type\":1,\"uuid\":\"s7\",\"content\":\"{\\\"updateType\\\":7}\"}"));
        StandInRule.await("new shop video playing", () -> video1.getPath().equals(shadowOf(video).getVideoURIString()), 30);
        // The replaced video's file is deleted from disk.
        assertFalse(video2.exists());

        // The same sequence for update type 1, this time switching back to video2.
        STAND_INS.standIns.state.setFiles("E1001", "1", "[{\"downloadUrl\":\"video2.mp4\",\"applyTo\":3,\"status\":1}]");
        assertTrue(MissileConsoles.instance().deliver("{\"type\":1,\"uuid\":\"s1\",\"content\":\"{\\\"updateType\\\":1}\"}"));
        StandInRule.await("banner video playing", () -> video2.getPath().equals(shadowOf(video).getVideoURIString()), 30);
        assertFalse(video1.exists());
        // video_url holds urls joined by |, so the value is split and searched; the assertion
        // message is the stored value itself.
        String stored = ShareHelper.getStringValue(ShareHelper.getSp(video.getContext()), "video_url");
        assertTrue(stored, Arrays.asList(stored.split("\\|")).contains(FILES + "video2.mp4"));
    }

    @Test
    public void leftBarrageAndRightTwo() throws Exception {
        // After open returns, the main looper is advanced 5 s, which runs the retry posted after
        // the first fetch came back without a code.
        QueueCallerActivity activity = openBeforeShopQr(1, 1);

        // left: the shop QR beside the bullet comments, fetched again 5 s after a fetch found none
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        View left = panel(activity, R.id.view_left);
        String qrContent = "http://localhost/queue/take?entity=E1001";
        // the layout's placeholder shows until the code is drawn
        StandInRule.await("shop QR", () -> StandInRule.showsQr(left.findViewById(R.id.image_shop_qr), qrContent), 20);
        // The fetched code is also saved in the shop setting.
        assertEquals(qrContent, AppSetting.Shop.getShopSetting(activity).getShopQrCode());

        // a dish push becomes a bullet comment, shown with its picture from the image host
        DanmakuSurfaceView danmu = left.findViewById(R.id.view_danmu);
        // Type 3 content is dish JSON serialized into a string, with the same escaping as the
        // marketing push.
        assertTrue(MissileConsoles.instance().deliver("{\"type\":3,\"uuid\":\"d1\",\"content\":\"{\\\"pic\\\":\\\"pic1.png\\\","
                + "\\\"itemName\\\":\\\"牛肉面\\\",\\\"nickName\\\":\\\"Lily\\\",\\\"recommendLevel\\\":1,\\\"acridLevel\\\":2}\"}"));
        StandInRule.await("bullet comment", () -> !danmu.getDanmakus().isEmpty(), 20);
        String comment = danmu.getDanmakus().get(0).text.toString();
        assertTrue(comment, comment.startsWith("Lily:\n") && comment.contains("牛肉面") && comment.endsWith("LL"));
        assertNotNull(((InstanceDanMuVo) danmu.getDanmakus().get(0).tag).getBitmap());
        // once it has scrolled off and the screen stays quiet, it is shown again
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        // Checked right after 25 s of looper time; the replay is then awaited without any new
        // push.
        assertTrue(danmu.getDanmakus().isEmpty());
        StandInRule.await("replayed comment", () -> !danmu.getDanmakus().isEmpty(), 30);

        // right: shop name, per seat type the current number and the numbers waiting
        View right = panel(activity, R.id.queue_layout);
        assertEquals("莲花面馆", text(right, R.id.tv_shop_name));
        StandInRule.await("clock", () -> text(right, R.id.tv_queue_time).matches("\\d\\d:\\d\\d:\\d\\d"), 10);
        ViewGroup calls = right.findViewById(R.id.lay_call_numbers);
        ViewGroup desks = right.findViewById(R.id.lay_desk_numbers);
        // The checks below read child 1 for the first seat type, so more than one child must exist
        // before they run.
        StandInRule.await("seat list", () -> calls.getChildCount() > 1, 20);
        String[] seat = firstSeat("E1001");
        assertEquals(seat[0], text(calls.getChildAt(1), R.id.tv_number));
        assertEquals("—", text(calls.getChildAt(2), R.id.tv_number));
        assertEquals(seat[2], text(desks.getChildAt(1), R.id.tv_number));
        assertEquals("1", text(desks.getChildAt(2), R.id.tv_number));
        List<String> numbers = texts(calls.getChildAt(1), R.id.tv_number);
        String called = call("E1001", "1");
        StandInRule.await("called number", () -> numbers.contains(called), 20);
    }

    /** More than six waiting bullet comments: six are shown, then a 5 s pause, then the rest. */
    @Test
    public void barrageShowsSixThenPauses() throws Exception {
        DanmakuSurfaceView danmu = panel(open("E1001", "M01", 1, 1), R.id.view_left).findViewById(R.id.view_danmu);
        // Eight pushes, each with its own uuid and dish name.
        for (int i = 0; i < 8; i++) {
            assertTrue(MissileConsoles.instance().deliver("{\"type\":3,\"uuid\":\"b" + i
                    + "\",\"content\":\"{\\\"itemName\\\":\\\"dish" + i + "\\\"}\"}"));
            if (i == 0) { // the first is taken at once; the other seven then wait behind it
                StandInRule.await("first comment", () -> danmu.getDanmakus().size() == 1, 20);
            }
        }
        // 1 + 6 = 7 comments before the pause; the eighth comes after it.
        StandInRule.await("six more", () -> danmu.getDanmakus().size() == 7, 15);
        // Wall-clock time, because the feeder runs on its own thread in real time. The 5000 ms
        // bound below means this await must last longer than that while staying within its limit
        // of 10.
        long burst = System.currentTimeMillis();
        StandInRule.await("the last after the pause", () -> danmu.getDanmakus().size() == 8, 10);
        assertTrue(System.currentTimeMillis() - burst > 5000);
    }

    /**
     * The bullet comments' view made again (detached, attached): the old view's feeder ends and the
     * new view shows comments.
     */
    @Test
    public void barrageViewMadeAgain() throws Exception {
        FragmentManager children = open("E1001", "M01", 1, 1).getSupportFragmentManager()
                .findFragmentById(R.id.view_left).getChildFragmentManager();
        Fragment barrage = children.findFragmentById(R.id.frag_container_barrage);
        // The feeder thread is read by reflection from the fragment's field mAddDanMuThread before
        // the view is detached.
        Field feeder = barrage.getClass().getDeclaredField("mAddDanMuThread");
        feeder.setAccessible(true);
        Thread oldFeeder = (Thread) feeder.get(barrage);
        // commitNow applies the transaction before it returns.
        children.beginTransaction().detach(barrage).commitNow();
        // join returns after at most 5000 ms whether or not the thread has ended; the isAlive
        // check is what fails the test.
        oldFeeder.join(5000);
        assertFalse(oldFeeder.isAlive());
        children.beginTransaction().attach(barrage).commitNow();
        // Looked up after attach, because detach destroys the fragment's view and attach creates a
        // new one.
        DanmakuSurfaceView danmu = barrage.getView().findViewById(R.id.view_danmu);
        assertTrue(MissileConsoles.instance().deliver("{\"type\":3,\"uuid\":\"v1\",\"content\":\"{\\\"itemName\\\":\\\"dish\\\"}\"}"));
        StandInRule.await("comment on the new view", () -> danmu.getDanmakus().size() == 1, 20);
    }

    @Test
    public void leftQrCodeAndRightThree() throws Exception {
        ((ServedApplication) RuntimeEnvironment.getApplication()).switchLanguage("LANGUAGE_THAILAND");
        // With Thai set just above, right view type 2 adds the waiting row and the seat type row
        // checked below.
        QueueCallerActivity activity = openBeforeShopQr(3, 2);

        View left = panel(activity, R.id.view_left);
        assertEquals("欢迎光临 Welcome", text(left, R.id.tv_banner_marquee));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the QR fetch again, after one found none
        StandInRule.await("shop QR", () -> StandInRule.showsQr(left.findViewById(R.id.image_shop_qr),
                "http://localhost/queue/take?entity=E1001"), 20);

        // right: current number, last number taken, numbers waiting and the seat type (in Thai)
        View right = panel(activity, R.id.queue_layout);
        assertEquals("莲花面馆", text(right, R.id.tv_shop_name));
        StandInRule.await("clock", () -> text(right, R.id.tv_queue_time).matches("\\d\\d:\\d\\d:\\d\\d"), 10);
        ViewGroup calls = right.findViewById(R.id.lay_call_numbers);
        StandInRule.await("seat list", () -> calls.getChildCount() > 1, 20);
        String[] seat = firstSeat("E1001");
        assertEquals(seat[0], text(calls.getChildAt(1), R.id.tv_number));
        // The waiting row shows seat[1], the last number taken, rather than the waiting count.
        assertEquals(seat[1], text(((ViewGroup) right.findViewById(R.id.lay_waiting_numbers)).getChildAt(1), R.id.tv_number));
        assertEquals(seat[2], text(((ViewGroup) right.findViewById(R.id.lay_desk_numbers)).getChildAt(1), R.id.tv_number));
        View type = ((ViewGroup) right.findViewById(R.id.lay_desk_types)).getChildAt(1);
        assertEquals("โต๊ะขนาดเล็ก", text(type, R.id.tv_desk_type));
        // The seat type's minimum and maximum appear separately from its name.
        assertEquals("1-2", text(type, R.id.tv_min_max));
        List<String> numbers = texts(calls.getChildAt(1), R.id.tv_number);
        String called = call("E1001", "1");
        StandInRule.await("called number", () -> numbers.contains(called), 20);
    }

    @Test
    public void leftRecommendedDishes() throws Exception {
        QueueCallerActivity activity = open("E1001", "M01", 2, 0);
        View left = panel(activity, R.id.view_left);
        ViewGroup strip = (ViewGroup) ((ViewGroup) left.findViewById(R.id.imageHorizontalScrollView)).getChildAt(0);
        StandInRule.await("dish images", () -> strip.getChildCount() > 0, 20);
        List<Object> images = pages(strip);
        assertEquals(FILES + "menu1.png", images.get(0));
        assertEquals(FILES + "menu2.png", images.get(1));
        assertEquals(16, images.size());
        View scroller = left.findViewById(R.id.imageHorizontalScrollView);
        List<Thread> scrolledOn = new CopyOnWriteArrayList<>();
        // Records the thread of each scroll event in a list that can be read while events still
        // add to it. Putting those threads in a set collapses repeats, so equality with the single
        // main-looper thread shows that no scroll came from another thread.
        scroller.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolledOn.add(Thread.currentThread()));
        StandInRule.await("strip scrolling", () -> scroller.getScrollX() > 0 && !scrolledOn.isEmpty(), 10);
        // on the UI thread only
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(scrolledOn));
        View first = strip.getChildAt(0);
        // Five minutes of looper time. A first child that differs from the one kept above shows
        // the images were rebuilt, not merely scrolled.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        StandInRule.await("reloaded dish images", () -> strip.getChildCount() > 0 && strip.getChildAt(0) != first, 20);
    }

    /** No queue in full-screen video mode: the video dialog plays until a number is called. */
    @Test
    public void noQueueShowsVideoDialogUntilACall() throws Exception {
        ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
        File video = new File(PathUtils.getVideoPath(FILES + "video1.mp4"));
        video.getParentFile().mkdirs();
        // Copied in before open, so the dialog can play the video from disk. Files.copy throws if
        // the target already exists, as it would after an earlier run.
        Files.copy(new File("stubs/files/video1.mp4").toPath(), video.toPath());
        ShareHelper.setStringValue(ShareHelper.getSp(app), "video_url", FILES + "video1.mp4");
        // Full-screen video mode, set before the screen starts.
        app.getPlatform().setPlayVideoFullScreen(1);
        // E1002 is expected to have nobody waiting until the call below.
        QueueCallerActivity activity = open("E1002", "M02", 3, 0);

        View noQueue = activity.findViewById(R.id.no_queue_layout);
        StandInRule.await("no queue", () -> noQueue.getVisibility() == View.VISIBLE, 20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VideoPlayerDialog && dialog.isShowing());
        assertEquals(video.getPath(), shadowOf((VideoView) dialog.findViewById(R.id.video_view)).getVideoURIString());
        ViewGroup banner = dialog.findViewById(R.id.image_banner);
        // Before the push, only one banner image is shown.
        assertEquals(Arrays.<Object>asList(FILES + "banner2.png"), pages(banner));
        // a marketing push while the banner shows: two images, and it turns to the second in 15 s
        assertTrue(MissileConsoles.instance().deliver("{\"type\":8,\"uuid\":\"m2\",\"content\":\"[{\\\"picUrl\\\":\\\""
                + FILES + "pic1.png\\\"}]\"}"));
        StandInRule.await("marketing picture", () -> pages(banner).size() == 2, 20);
        // 15 s of looper time, the interval after which the banner is expected to turn to the
        // second image.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        StandInRule.await("the second image", () -> banner.getChildAt(1).getVisibility() == View.VISIBLE, 10);

        // the other number boards report no queue too
        for (int right = 1; right <= 2; right++) {
            // For right view types 1 and 2: store the template, post the event with the right side
            // marked as changed, pause and resume the screen, then check that the new board also
            // reports no queue.
            CallViewTemplateSetting template = AppSetting.CallViewTemplate.getCallViewTemplateSetting(app);
            template.setCallRightViewType(right);
            AppSetting.CallViewTemplate.add(app, template);
            TemplateSettingChangedEvent changed = new TemplateSettingChangedEvent();
            changed.setRightViewChanged(true);
            EventBus.getDefault().post(changed);
            caller.pause().resume();
            ViewGroup calls = panel(activity, R.id.queue_layout).findViewById(R.id.lay_call_numbers);
            StandInRule.await("seat list", () -> calls.getChildCount() > 1, 20);
            assertEquals(View.VISIBLE, noQueue.getVisibility());
        }

        // Takes and calls a number for seat type 1, so the queue is no longer empty.
        call("E1002", "1");
        StandInRule.await("queue shown", () -> noQueue.getVisibility() == View.GONE, 20);
        assertFalse(dialog.isShowing());
        // the seat types stay one a column after a list refresh push shows the list again (the
        // number row is built anew, with its placeholder)
        View right = panel(activity, R.id.queue_layout);
        ViewGroup calls = right.findViewById(R.id.lay_call_numbers);
        View first = calls.getChildAt(1);
        // Type 100 with no content. Comparing child 1 by identity shows that the number row was
        // built anew.
        assertTrue(MissileConsoles.instance().deliver("{\"type\":100,\"uuid\":\"l1\"}"));
        StandInRule.await("the list shown again", () -> calls.getChildAt(1) != first, 20);
        // Equal child counts mean one seat type column per number cell, placeholder included.
        assertEquals(calls.getChildCount(), ((ViewGroup) right.findViewById(R.id.lay_desk_types)).getChildCount());
        // the screen's end lets go of the dialog
        caller.pause().stop().destroy();
        // Cleared after the destroy above, so close does not tear the screen down a second time.
        caller = null;
        assertFalse(EventBus.getDefault().isRegistered(dialog));
    }

    /** A number called in the tenth and last cycle of the one before is animated right after it. */
    @Test
    public void aNumberCalledInTheLastCycleIsAnimatedNext() {
        // Both views are built directly on the application context, with no screen around them.
        CallNumberView call = new CallNumberView(RuntimeEnvironment.getApplication());
        DefaultQueueNumber board = new DefaultQueueNumber(RuntimeEnvironment.getApplication());
        List<String> calls = texts(call, R.id.tv_number);
        List<String> boards = texts(board, R.id.tv_number);
        call.showAnimation("A001");
        board.showAnimation("A001");
        // Posted on the main looper, so it runs only when the looper is advanced past 9500 ms, as
        // the next idle does.
        new Handler(Looper.getMainLooper()).postDelayed(() -> { // in the tenth cycle of A001
            call.showAnimation("A002");
            board.showAnimation("A002");
        }, 9500);
        // 20 s of looper time covers the delayed call and the animation that follows it.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(calls.toString(), calls.contains("A002"));
        assertTrue(boards.toString(), boards.contains("A002"));
    }

}
