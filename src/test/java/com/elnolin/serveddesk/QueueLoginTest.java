/*
 * Drives the queue-mode login screens under Robolectric against the cloud, console and LAN master
 * held by the class rule STAND_INS. It covers QR login by status check or by push, the shop choice
 * for a member with two shops, login through a LAN master address, the alerts for masters that
 * never answer, and the language switch. Each test opens QueueLoginActivity through the launcher's
 * queue tile and keeps its controllers in controller and second for tearDown. Waits go through
 * StandInRule.await because login requests finish off the main thread. Success is checked through
 * the login ShareHelper stored, whose session STAND_INS must accept for that shop.
 */
package com.elnolin.serveddesk;

import static com.elnolin.serveddesk.StandInRule.text;
import static com.elnolin.serveddesk.StandInRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elnolin.missile.MissileConsoles;
import com.elnolin.serveddesk.ui.LauncherActivity;
import com.elnolin.serveddesk.ui.queue.LanguageSwitchActivity;
import com.elnolin.serveddesk.ui.queue.QueueLoginActivity;
import com.elnolin.serveddesk.ui.queue.QueueUpdateActivity;
import com.elnolin.serveddesk.ui.queue.SelectShopActivity;
import com.elnolin.serveddesk.utils.SPUtils;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Queue mode login: QR code, shop choice, LAN master, language. */
@RunWith(RobolectricTestRunner.class)
public class QueueLoginTest {
    @ClassRule
    public static final StandInRule STAND_INS = new StandInRule(false);

    /**
     * controller holds the first screen built in a test and second the shop list; tearDown
     * destroys second first.
     */
    private ActivityController<?> controller;
    private ActivityController<?> second;

    @After
    public void tearDown() {
        for (ActivityController<?> c : new ActivityController<?>[]{second, controller}) {
            if (c != null) {
                c.pause().stop().destroy();
            }
        }
        StandInRule.closeAppChannels();
    }

    /** Opens the queue login screen the way the launcher's queue tile does. */
    private QueueLoginActivity openFromLauncher() throws Exception {
        // Going through the launcher checks that the tile starts QueueLoginActivity; that same
        // intent then opens the screen.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher.get().findViewById(R.id.sel_queue_layout).performClick();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(QueueLoginActivity.class.getName(), next.getComponent().getClassName());
        launcher.pause().stop().destroy();
        controller = Robolectric.buildActivity(QueueLoginActivity.class, next).setup();
        return (QueueLoginActivity) controller.get();
    }


    /** Waits until the QR image shows a code the stand-in issued after {@code previous}; gives it. */
    private static String awaitNewQr(final Activity activity, final String previous) throws Exception {
        final String[] shown = new String[1];
        StandInRule.await("QR of a new code", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The newest code issued by STAND_INS is read on every poll, since the screen may
                // fetch more than one while the test waits.
                shown[0] = STAND_INS.standIns.state.lastCodeId();
                // showsQr compares the image with that code. Requiring a code different from
                // previous makes the wait skip the one already seen; a null previous accepts the
                // first.
                return !shown[0].equals(previous) && StandInRule.showsQr((ImageView) activity.findViewById(R.id.image_login_qr), shown[0]);
            }
        }, 20);
        return shown[0];
    }

    private static Intent awaitStarted(final Activity activity, Class<?> expected) throws Exception {
        Intent started = StandInRule.awaitStarted(activity);
        // Fails the test when the started activity is not the expected class.
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void assertLoggedIn(Context context, String entityId, String memberId, String shopName) {
        SharedPreferences sp = ShareHelper.getSp(context);
        assertEquals(entityId, ShareHelper.getEntityId(sp));
        assertEquals(memberId, ShareHelper.getStringValue(sp, "member_id"));
        assertEquals(shopName, ShareHelper.getStringValue(sp, "shop_name"));
        // The stored session is one the cloud accepts for that shop.
        STAND_INS.standIns.state.requireSession(ShareHelper.getSessionId(sp), entityId);
    }

    @Test
    public void scannedQrLogsInOnTheNextStatusCheck() throws Exception {
        QueueLoginActivity activity = openFromLauncher();
        String first = awaitNewQr(activity, null);
        assertEquals("排队叫号屏", ((TextView) activity.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("版本 1.0.0", ((TextView) activity.findViewById(R.id.tv_version_name)).getText().toString());

        // Unscanned: the status check fails and a new code is shown; nobody logs in.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        String second = awaitNewQr(activity, first);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShareHelper.isLogin(ShareHelper.getSp(activity)));

        // Marks the second code scanned by member M01, whose scan leads straight to login on the
        // next check.
        STAND_INS.standIns.console.scan(second, "M01");
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        Intent next = awaitStarted(activity, QueueUpdateActivity.class);
        // After a QR login the update screen is told to filter push messages.
        assertTrue(next.getBooleanExtra("needFilterPushMsg", false));
        assertLoggedIn(activity, "E1001", "M01", "莲花面馆");
        // finish() follows startActivity() on the request thread.
        StandInRule.await("login screen closes", activity::isFinishing, 5);
    }

    @Test
    public void tappingTheQrFetchesANewCodeAndAFailureShowsTheUnavailableImage() throws Exception {
        QueueLoginActivity activity = openFromLauncher();
        String first = awaitNewQr(activity, null);
        ImageView image = activity.findViewById(R.id.image_login_qr);
        final View unavailable = activity.findViewById(R.id.tv_unavailable_qrcode);

        // Stopping the cloud makes the QR request fail. The finally block starts it again so the
        // rest of this test and later tests reach it.
        STAND_INS.standIns.cloud.stop();
        try {
            image.performClick();
            StandInRule.await("unavailable label and toast", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return unavailable.getVisibility() == View.VISIBLE && ShadowToast.getTextOfLatestToast() != null;
                }
            }, 20);
        } finally {
            STAND_INS.standIns.cloud.start(18080, 80);
        }
        // On failure the image falls back to the default QR drawable.
        assertEquals(R.drawable.bg_qr_default, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("获取二维码失败："));

        // With the cloud back, a tap fetches a new code and the unavailable label hides again.
        image.performClick();
        awaitNewQr(activity, first);
        assertEquals(View.GONE, unavailable.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * QR scanned by M02 (two shops): the shop list opens, on the cloud's push (as the missile
     * channel hands it to the app) when byPush, else on the next status check.
     */
    private SelectShopActivity openShopChoice(boolean byPush) throws Exception {
        QueueLoginActivity login = openFromLauncher();
        STAND_INS.standIns.console.scan(awaitNewQr(login, null), "M02");
        // deliver hands the body to the app as the push channel would. Without it, two minutes of
        // looper time run the status check instead.
        if (byPush) {
            assertTrue(MissileConsoles.instance().deliver("{\"entityId\":\"E1001\",\"memberId\":\"M02\"}"));
        } else {
            ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        }
        Intent next = awaitStarted(login, SelectShopActivity.class);
        second = Robolectric.buildActivity(SelectShopActivity.class, next).setup();
        return (SelectShopActivity) second.get();
    }

    private static View row(SelectShopActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rcv_shop_list);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // idle the looper first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether Glide has put the loaded image in the row (it cross-fades from the placeholder). */
    private static boolean hasPicture(View row) {
        Drawable shown = ((ImageView) row.findViewById(R.id.image)).getDrawable();
        // Layer 1 of the TransitionDrawable is where the fade ends, so a GlideBitmapDrawable there
        // means the real image has loaded.
        return shown instanceof TransitionDrawable && ((TransitionDrawable) shown).getDrawable(1) instanceof GlideBitmapDrawable;
    }

    /** The visible MessageBox in the container, or null. */
    private static View shownBox(ViewGroup container) {
        // Searches from the last child so the topmost visible box is found first. A box is any
        // child that holds msg_txt.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View box = container.getChildAt(i);
            if (box.getVisibility() == View.VISIBLE && box.findViewById(R.id.msg_txt) != null) {
                return box;
            }
        }
        return null;
    }

    @Test
    public void pushLogsInAtOnceAndAMemberWithTwoShopsChoosesOne() throws Exception {
        final SelectShopActivity activity = openShopChoice(true);
        // Idles the main looper so the list is bound before its rows are read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rcv_shop_list)).getAdapter().getItemCount());
        assertEquals("莲花面馆", text(row(activity, 0), R.id.tv_shop_name));
        assertEquals("角色：收银员", text(row(activity, 0), R.id.tv_role_name));
        assertEquals("Harbour Grill", text(row(activity, 1), R.id.tv_shop_name));
        assertEquals("角色：店长", text(row(activity, 1), R.id.tv_role_name));
        // Each row's picture is the shop's image, loaded from the file host.
        StandInRule.await("shop picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasPicture(row(activity, 1));
            }
        }, 20);

        ViewGroup container = activity.findViewById(R.id.fl_select_shop);
        row(activity, 1).performClick();
        // Tapping a row asks for confirmation in a MessageBox before any login is sent.
        assertEquals("确定登录店铺“Harbour Grill”吗？", text(shownBox(container), R.id.msg_txt));
        shownBox(container).findViewById(R.id.confirm_btn).performClick();
        Intent next = awaitStarted(activity, QueueUpdateActivity.class);
        assertTrue(next.getBooleanExtra("needFilterPushMsg", false));
        assertLoggedIn(activity, "E1002", "M02", "Harbour Grill");
    }

    @Test
    public void aFailedShopLoginSaysSoAndStays() throws Exception {
        SelectShopActivity activity = openShopChoice(false);
        ShadowLooper.idleMainLooper();
        // The scan's login grant is used up elsewhere, so the cloud refuses this login.
        STAND_INS.standIns.state.loginWithEntityId("E1001", "M02");
        ViewGroup container = activity.findViewById(R.id.fl_select_shop);
        row(activity, 0).performClick();
        // Confirming sends the login, which the cloud now refuses.
        shownBox(container).findViewById(R.id.confirm_btn).performClick();
        StandInRule.await("login failure toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("登录失败：");
            }
        }, 20);
        // The failure leaves the list open, starts nothing and stores no login.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(ShareHelper.isLogin(ShareHelper.getSp(activity)));
    }

    private static String shownIp(Activity activity) {
        // tv_ip_input shows the address typed on the keypad.
        return text(activity.getWindow().getDecorView(), R.id.tv_ip_input);
    }

    @Test
    public void lanMasterLoginStoresTheSessionFromCallLogin() throws Exception {
        QueueLoginActivity activity = openFromLauncher();
        type(activity, "127.0.0.1");
        assertEquals("127.0.0.1", shownIp(activity));
        activity.findViewById(R.id.tv_ip_login).performClick();
        // The address is stored by the time the tap returns, before the login finishes.
        assertEquals("127.0.0.1", ShareHelper.getStringValue(ShareHelper.getSp(activity), "socket_server_ip"));
        awaitStarted(activity, QueueUpdateActivity.class);
        // The app keeps the socket to the master open after the login.
        assertTrue(ServedApplication.getInstance().isSocketConnect());
        assertLoggedIn(activity, "E1001", "M01", "莲花面馆");
        // Not the master's own session: the one call_login returned for it.
        assertNotEquals(STAND_INS.standIns.state.lanLogin().get("sessionId").asText(),
                ShareHelper.getSessionId(ShareHelper.getSp(activity)));
    }

    @Test
    public void keypadEditsTheAddressAndBadAddressesConnectNothing() throws Exception {
        QueueLoginActivity activity = openFromLauncher();
        // In type, < acts as a delete key: on an empty field it leaves the field empty, and
        // 1.2.34< below leaves 1.2.3.
        type(activity, "<");
        assertEquals("", shownIp(activity));
        activity.findViewById(R.id.tv_ip_login).performClick();
        assertEquals("IP 地址不能为空", ShadowToast.getTextOfLatestToast());

        type(activity, "1.2.34<");
        assertEquals("1.2.3", shownIp(activity));
        activity.findViewById(R.id.tv_ip_login).performClick();
        assertEquals("IP 地址格式不正确", ShadowToast.getTextOfLatestToast());

        // Neither bad address is stored, and no progress dialog is shown.
        assertNull(ShareHelper.getStringValue(ShareHelper.getSp(activity), "socket_server_ip"));
        assertFalse(activity.isDialogShowing());
        // Fifteen seconds of looper time is the wait after which the timeout tests see an alert.
        // With no connection started, no alert box appears.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNull(shownBox((ViewGroup) activity.findViewById(R.id.container_login)));
    }

    @Test
    public void aMasterLoggedInToNoShopShowsTheAlert() throws Exception {
        QueueLoginActivity activity = openFromLauncher();
        final ViewGroup container = activity.findViewById(R.id.container_login);
        // An empty entity makes the master report that it is logged into no shop. The finally
        // block restores E1001 and M01 for later tests.
        STAND_INS.standIns.state.setLanLogin("", null);
        try {
            type(activity, "127.0.0.1");
            activity.findViewById(R.id.tv_ip_login).performClick();
            StandInRule.await("alert", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shownBox(container) != null;
                }
            }, 20);
        } finally {
            STAND_INS.standIns.state.setLanLogin("E1001", "M01");
        }
        assertEquals("排队机尚未登录店铺", text(shownBox(container), R.id.msg_txt));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShareHelper.isLogin(ShareHelper.getSp(activity)));
    }

    /**
     * A master on the given address that tells its version and never answers the login status;
     * closing it hangs up.
     */
    private static ServerSocket silentMaster(String ip, final int versionCode) throws Exception {
        // Holds the accepted socket so the overridden close can hang it up as well as stop
        // listening.
        final Socket[] accepted = new Socket[1];
        // Listens on port 17001 of the given loopback address, the port the app connects to, with
        // a backlog of 5.
        final ServerSocket server = new ServerSocket(17001, 5, InetAddress.getByName(ip)) {
            @Override
            public void close() throws IOException {
                super.close();
                if (accepted[0] != null) {
                    accepted[0].close();
                }
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The try-with-resources closes the client when reading ends or fails.
                try (Socket socket = accepted[0] = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    OutputStream out = socket.getOutputStream();
                    // Reads until the app or close ends the stream. Only _queue_get_mode gets an
                    // answer, a type 206 reply carrying versionCode, so the login status request
                    // is never answered.
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.trim().equals("_queue_get_mode")) {
                            out.write(("{\"type\":206,\"entityId\":\"\",\"data\":\"{\\\"versionCode\\\":" + versionCode
                                    + "}\"}\r\n").getBytes(StandardCharsets.UTF_8));
                        }
                    }
                } catch (Exception ignored) {
                    // closed by the test
                }
            }
        });
        // A daemon thread, so one left waiting in accept does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static String loginTimesOut(QueueLoginActivity activity, String ip, final int versionCode) throws Exception {
        final ViewGroup container = activity.findViewById(R.id.container_login);
        type(activity, "<<<<<<<<<" + ip);
        activity.findViewById(R.id.tv_ip_login).performClick();
        // With versionCode 0 no master listens, so there is no connection to wait for.
        if (versionCode > 0) {
            StandInRule.await("connected to the silent master", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Waiting for the socket and the reported version makes the timeout below
                    // start from a connected master whose version the app already knows.
                    return ServedApplication.getInstance().isSocketConnect()
                            && ServedApplication.getInstance().getPlatform().getFireQueueVersionCode() == versionCode;
                }
            }, 20);
        }
        // Fifteen seconds of looper time bring up the timeout alert.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        View box = shownBox(container);
        // Cancel dismisses the alert so the next call's shownBox finds only its own box. The text
        // is still readable from the dismissed view.
        box.findViewById(R.id.cancel_btn).performClick();
        return text(box, R.id.msg_txt);
    }

    @Test
    public void noLoginWithin15SecondsShowsTheAlertForItsCause() throws Exception {
        QueueLoginActivity activity = openFromLauncher();
        assertEquals("无法连接到排队机，请检查 IP 地址和网络", loginTimesOut(activity, "127.0.0.3", 0));
        // Version 3299 gives the too-old-version message and 3300 the plain no-answer one. The try
        // block closes each master after its check.
        try (ServerSocket old = silentMaster("127.0.0.2", 3299)) {
            assertEquals("连接排队机超时，排队机版本过低时请先升级排队机", loginTimesOut(activity, "127.0.0.2", 3299));
        }
        // The old master's hang-up is seen before the next connection, so its late disconnect
        // can't end that one.
        StandInRule.await("the old master gone", () -> !ServedApplication.getInstance().isSocketConnect(), 20);
        try (ServerSocket current = silentMaster("127.0.0.4", 3300)) {
            assertEquals("IP 登录失败，排队机没有应答", loginTimesOut(activity, "127.0.0.4", 3300));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String queueTileText(Activity launcher) {
        // The tile's label is its first TextView child.
        ViewGroup tile = launcher.findViewById(R.id.sel_queue_layout);
        for (int i = 0; i < tile.getChildCount(); i++) {
            if (tile.getChildAt(i) instanceof TextView) {
                return ((TextView) tile.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void languageChoiceRestartsAtTheLauncherInThatLanguageAndIsKept() throws Exception {
        QueueLoginActivity login = openFromLauncher();
        login.findViewById(R.id.tv_language_switch).performClick();
        Intent languages = awaitStarted(login, LanguageSwitchActivity.class);
        // ll_language's children: simplified Chinese, English, traditional Chinese, Thai.
        String[] saved = {"LANGUAGE_SIMPLIFIED_CHINESE", "LANGUAGE_ENGLISH", "LANGUAGE_TRADITIONAL_CHINESE", "LANGUAGE_THAILAND"};
        String[] tile = {"排队叫号", "Queue calling", "排隊叫號", "เรียกคิว"};
        // Visits English, simplified Chinese, Thai and then traditional Chinese, so each choice
        // differs from the one before it.
        for (int i : new int[]{1, 0, 3, 2}) {
            // A fresh language screen is built for each choice from the same intent, since every
            // choice ends the process.
            ActivityController<LanguageSwitchActivity> choice = Robolectric.buildActivity(LanguageSwitchActivity.class, languages).setup();
            StandInRule.clickExpectingExit(((LinearLayout) choice.get().findViewById(R.id.ll_language)).getChildAt(i));
            // The choice kills the process, stores the language under the key language and
            // restarts the launcher in a new, cleared task.
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
            assertEquals(saved[i], SPUtils.get(choice.get(), "language", ""));
            Intent restart = shadowOf(choice.get()).getNextStartedActivity();
            assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
            choice.pause().stop().destroy();
            ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, restart).setup();
            // The relaunched launcher's tile shows the label in the chosen language.
            assertEquals(tile[i], queueTileText(launcher.get()));
            launcher.pause().stop().destroy();
        }

        // A new process starts in another locale; the new application applies the saved choice.
        StandInRule.closeAppChannels();
        Application first = RuntimeEnvironment.getApplication();
        Resources resources = first.getResources();
        Configuration configuration = resources.getConfiguration();
        // The locale is set to US English so the label checked below can come only from the saved
        // traditional Chinese choice, the last one made in the loop.
        configuration.locale = Locale.US;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        ServedApplication restarted = new ServedApplication();
        // attach is called by reflection with the first application's base context, as the system
        // does before onCreate.
        ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, first.getBaseContext()));
        restarted.onCreate();
        assertEquals("排隊叫號", restarted.getString(R.string.label_queue_mode));
    }
}
