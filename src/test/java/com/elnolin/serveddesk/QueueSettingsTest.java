package com.elnolin.serveddesk;

import static com.elnolin.serveddesk.StandInRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elnolin.serveddesk.config.AppSetting;
import com.elnolin.serveddesk.model.setting.CallViewTemplateSetting;
import com.elnolin.serveddesk.ui.LauncherActivity;
import com.elnolin.serveddesk.ui.queue.IpInputActivity;
import com.elnolin.serveddesk.ui.queue.QueueCallerActivity;
import com.elnolin.serveddesk.ui.queue.QueueSettingActivity;
import com.elnolin.serveddesk.ui.queue.UISettingsActivity;
import com.elnolin.serveddesk.ui.queue.fragment.set.LeftFragmentDefault;
import com.elnolin.serveddesk.ui.queue.fragment.set.LeftFragmentInstance;
import com.elnolin.serveddesk.ui.queue.fragment.set.RightFragmentDefault;
import com.elnolin.serveddesk.ui.queue.fragment.set.RightFragmentThree;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The queue-mode settings screens: menu, calling-screen template, LAN address and IP switch. */
@RunWith(RobolectricTestRunner.class)
public class QueueSettingsTest {
    @ClassRule
    public static final StandInRule STAND_INS = new StandInRule(false);

    /**
     * Both fields are set in logIn before every test; sp is the preference store whose login flag
     * and saved server IP the assertions read.
     */
    private ServedApplication app;
    private SharedPreferences sp;

    @Before
    public void logIn() {
        // Every test relies on starting from a queue-mode login.
        app = STAND_INS.loginAsQueue();
        sp = ShareHelper.getSp(app);
    }

    @After
    public void closeChannels() {
        // Without this, a socket or discovery thread started in one test could satisfy or break
        // the polls of the next.
        StandInRule.closeAppChannels();
    }

    /**
     * Each call consumes one intent from the shadow's queue, so calls must follow the order in
     * which the screens were started. If nothing was started, the null intent throws and fails the
     * test.
     */
    private static <T extends Activity> Intent next(Activity activity, Class<T> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Confirms the MessageBox shown inside the given container. */
    private static void confirmBox(Activity activity, int containerId) {
        // The confirm button is looked up only inside the given container, so a view with the same
        // id elsewhere in the layout is never clicked.
        View confirm = activity.findViewById(containerId).findViewById(R.id.confirm_btn);
        assertTrue("box shown", confirm != null && confirm.isShown());
        confirm.performClick();
    }

    /**
     * Evaluated afresh on each poll, since the connection is made off the main thread.
     */
    private Callable<Boolean> socketConnected() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isSocketConnect();
            }
        };
    }

    /**
     * Compares the visibility on every poll, so await sees a change made some time after the call.
     */
    private static Callable<Boolean> shows(final View view, final int visibility) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == visibility;
            }
        };
    }

    @Test
    public void settingsMenuOpensTheScreensWarnsWhileDisconnectedAndLogsOut() throws Exception {
        // The calling screen below the menu: logout closes it.
        mediaPlays();
        // The calling screen is built first so the logout has a screen to finish, which is
        // asserted further down.
        ActivityController<QueueCallerActivity> caller = Robolectric.buildActivity(QueueCallerActivity.class).setup();
        ActivityController<QueueSettingActivity> controller = Robolectric.buildActivity(QueueSettingActivity.class).setup();
        QueueSettingActivity menu = controller.get();
        View warn = menu.findViewById(R.id.setting_tag_warn);
        // A freshly opened menu shows the mark because the socket is not yet connected.
        assertEquals(View.VISIBLE, warn.getVisibility());

        // Each menu item starts exactly one screen; next confirms which one.
        menu.findViewById(R.id.setting_settings).performClick();
        next(menu, UISettingsActivity.class);
        menu.findViewById(R.id.setting_wifi).performClick();
        next(menu, IpInputActivity.class);

        // Back from the LAN screen with the socket connected to the master: the mark goes.
        app.saveServerIp("127.0.0.1");
        // The connection is made on a background thread, so the test polls instead of asserting at
        // once.
        StandInRule.await("socket connected", socketConnected(), 15);
        // The mark is checked again only when the menu returns to the foreground, which
        // pause().resume() simulates.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, warn.getVisibility());

        // The master's version (206) follows the connection; logout must clear it.
        STAND_INS.awaitMastersVersion(app);
        // Logout goes through a MessageBox in queue_setting; nothing changes until it is
        // confirmed.
        menu.findViewById(R.id.setting_exit).performClick();
        confirmBox(menu, R.id.queue_setting);
        assertFalse(ShareHelper.isLogin(sp));
        // The master's version code drops back to 0 once the user logs out.
        assertEquals(0, app.getPlatform().getFireQueueVersionCode());
        assertTrue(caller.get().isFinishing());
        assertTrue(menu.isFinishing());
        next(menu, LauncherActivity.class);
        // Both screens are torn down before a second menu is built, so the back-button check runs
        // on a fresh instance.
        controller.pause().stop().destroy();
        caller.pause().stop().destroy();

        ActivityController<QueueSettingActivity> again = Robolectric.buildActivity(QueueSettingActivity.class).setup();
        again.get().findViewById(R.id.setting_back).performClick();
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();
    }

    /** Every clip the calling screen plays lasts 100 ms. */
    private static void mediaPlays() {
        // Returns the same media info for every data source, so whatever clip the calling screen
        // prepares has a known length and needs no preparation time.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
    }

    @Test
    public void templateEditorPreviewsChoicesAndSavesThemForTheCallingScreen() throws Exception {
        mediaPlays();
        ActivityController<QueueCallerActivity> caller = Robolectric.buildActivity(QueueCallerActivity.class).setup();
        // The default template has no view_top in the calling screen's layout; after the direction
        // is saved further down, the rebuilt screen has one.
        assertTrue(caller.get().findViewById(R.id.view_top) == null);
        // The menu key on the calling screen opens the settings menu, whose intent is then used to
        // build it.
        caller.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ActivityController<QueueSettingActivity> menu = Robolectric.buildActivity(QueueSettingActivity.class,
                next(caller.get(), QueueSettingActivity.class)).setup();
        menu.get().findViewById(R.id.setting_settings).performClick();
        ActivityController<UISettingsActivity> controller = Robolectric.buildActivity(UISettingsActivity.class,
                next(menu.get(), UISettingsActivity.class)).setup();
        UISettingsActivity editor = controller.get();
        // Fragment transactions are committed through the main looper, so it is idled before the
        // preview fragments are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview(editor, R.id.fragment_right_left) instanceof LeftFragmentDefault);
        assertTrue(preview(editor, R.id.fragment_right_right) instanceof RightFragmentDefault);

        // Option indices map straight to the saved fields: set_mode 2 gives left type 2,
        // permutation_num 2 right type 2, set_color_style 3 call colour 3, tv_color 1 text colour
        // 1, settings_bg_styles 5 background 5, tv_direction 1 direction 1.
        child(editor, R.id.set_mode, 2).performClick();
        child(editor, R.id.permutation_num, 2).performClick();
        child(editor, R.id.set_color_style, 3).performClick();
        child(editor, R.id.tv_color, 1).performClick();
        child(editor, R.id.settings_bg_styles, 5).performClick();
        child(editor, R.id.tv_direction, 1).performClick();
        ((CheckBox) editor.findViewById(R.id.rbt_play_banner_fullscreen)).performClick();
        ((CheckBox) editor.findViewById(R.id.cb_play_video_voice_only)).performClick();
        // Idled again so the fragments swapped in by the new layout choices are committed before
        // they are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment left = preview(editor, R.id.fragment_right_left);
        Fragment right = preview(editor, R.id.fragment_right_right);
        assertTrue(left instanceof LeftFragmentInstance);
        assertTrue(right instanceof RightFragmentThree);
        // Text colour option 1 turns the preview text black, both inside the left fragment and in
        // the editor's own clock.
        assertEquals(Color.BLACK, ((TextView) left.getView().findViewById(R.id.tv_rec)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) editor.findViewById(R.id.time1)).getCurrentTextColor());
        assertEquals(Color.parseColor("#ffc5cf65"), ((TextView) right.getView().findViewById(R.id.m_queue_num_22)).getCurrentTextColor());
        // Background option 5 is previewed from the drawable set_bg6.
        assertEquals(R.drawable.set_bg6, shadowOf(editor.findViewById(R.id.settings_bg).getBackground()).getCreatedFromResId());

        // Saving asks for confirmation first; the setting is written only after the box is
        // confirmed.
        editor.findViewById(R.id.set_comfirm).performClick();
        confirmBox(editor, R.id.fl_ui_setting);
        CallViewTemplateSetting saved = AppSetting.CallViewTemplate.getCallViewTemplateSetting(app);
        // left, right, call colour, text colour, background, direction, full screen, call voice
        assertEquals("2 2 3 1 5 1 1 0", saved.getCallLeftViewType() + " " + saved.getCallRightViewType() + " "
                + saved.getCallColorType() + " " + saved.getSystemColorType() + " " + saved.getCallBgType() + " "
                + saved.getSystemDirection() + " " + saved.getPlayVideoFullScreen() + " " + saved.getIsPlayCallVoice());
        // The platform flags follow the saved template right away, with no restart needed.
        assertTrue(app.getPlatform().isPlayVideoFullScreen());
        assertFalse(app.getPlatform().isPlayCallVoice());
        // The direction changed: the old calling screen closes and a new one is laid out upright.
        assertTrue(caller.get().isFinishing());
        assertTrue(editor.isFinishing());
        // The new calling screen is built from the intent the editor started, so it reads the
        // template just saved.
        ActivityController<QueueCallerActivity> rebuilt = Robolectric.buildActivity(QueueCallerActivity.class,
                next(editor, QueueCallerActivity.class)).setup();
        assertTrue(rebuilt.get().findViewById(R.id.view_top) != null);
        // All four screens are destroyed before the second part, which starts from a fresh editor.
        for (ActivityController<?> c : new ActivityController<?>[]{controller, menu, caller, rebuilt}) {
            c.pause().stop().destroy();
        }

        // Back with unsaved changes asks, then leaves without saving.
        controller = Robolectric.buildActivity(UISettingsActivity.class).setup();
        // This editor loads the template saved above; choosing set_mode 0 makes the left type
        // differ from the saved 2.
        editor = controller.get();
        child(editor, R.id.set_mode, 0).performClick();
        editor.findViewById(R.id.setting_back).performClick();
        // With unsaved changes, back shows a box instead of finishing.
        assertFalse(editor.isFinishing());
        confirmBox(editor, R.id.fl_ui_setting);
        assertTrue(editor.isFinishing());
        next(editor, QueueCallerActivity.class);
        // The left type is still 2, so the choice of 0 was thrown away on leaving.
        assertEquals(2, AppSetting.CallViewTemplate.getCallViewTemplateSetting(app).getCallLeftViewType());
        controller.pause().stop().destroy();
    }

    /**
     * Returns the fragment currently committed to the container, or null if none has been.
     */
    private static Fragment preview(UISettingsActivity editor, int containerId) {
        return editor.getSupportFragmentManager().findFragmentById(containerId);
    }

    /**
     * The cast throws if the id does not name a ViewGroup; the index counts children in layout
     * order.
     */
    private static View child(Activity activity, int groupId, int index) {
        return ((ViewGroup) activity.findViewById(groupId)).getChildAt(index);
    }

    @Test
    public void lanAddressKeypadChecksTheAddressAndConnectsTheSocket() throws Exception {
        ActivityController<IpInputActivity> controller = Robolectric.buildActivity(IpInputActivity.class).setup();
        IpInputActivity screen = controller.get();
        TextView shown = (TextView) screen.findViewById(R.id.tv_ip_input);
        View banner = screen.findViewById(R.id.connect_status_view);
        // The banner is visible while no socket is connected.
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Confirming with nothing typed shows the empty-address toast and goes nowhere.
        key(screen, R.id.tv_number_confirm);
        assertEquals(app.getString(R.string.ip_empty_error), ShadowToast.getTextOfLatestToast());

        type(screen, "127.0.9");
        // Delete removes one character from the end: "127.0.9" becomes "127.0.".
        key(screen, R.id.imgBtn_number_delete);
        assertEquals("127.0.", shown.getText().toString());
        // "127.0." has only three groups, so it is refused as invalid.
        key(screen, R.id.tv_number_confirm);
        assertEquals(app.getString(R.string.invalid_ip), ShadowToast.getTextOfLatestToast());
        // Clear empties the input, and the field falls back to its hint text.
        key(screen, R.id.tv_number_clear);
        assertEquals(app.getString(R.string.default_ip_hint), shown.getText().toString());
        type(screen, "127.0.0.1");
        // Logging in saves the typed address under socket_server_ip, then opens the calling screen
        // with needFilterPushMsg set and finishes.
        screen.findViewById(R.id.tv_ip_login).performClick();
        assertEquals("127.0.0.1", ShareHelper.getStringValue(sp, "socket_server_ip"));
        assertTrue(next(screen, QueueCallerActivity.class).getBooleanExtra("needFilterPushMsg", false));
        assertTrue(screen.isFinishing());
        // The banner hides only after the connection exists, hence the two polls in this order.
        StandInRule.await("socket connected", socketConnected(), 15);
        StandInRule.await("banner hidden", shows(banner, View.INVISIBLE), 5);
        controller.pause().stop().destroy();
    }

    @Test
    public void ipSwitchClosesAndReopensTheConnectionWithDiscovery() throws Exception {
        ActivityController<IpInputActivity> controller = Robolectric.buildActivity(IpInputActivity.class).setup();
        IpInputActivity screen = controller.get();
        TextView ipSwitch = (TextView) screen.findViewById(R.id.tv_ip_switch);
        View banner = screen.findViewById(R.id.connect_status_view);
        // While the switch is open, its label offers to disconnect.
        assertEquals(app.getString(R.string.click_disconnect_ip), ipSwitch.getText().toString());
        ipSwitch.performClick();
        // Turning the switch off needs confirmation in the fl_ip_input box.
        confirmBox(screen, R.id.fl_ip_input);
        // Both conditions are polled because the flag and the socket monitor are cleared
        // separately.
        StandInRule.await("switch off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.isIPSwitchOpen() && app.getSocketMonitor() == null;
            }
        }, 10);
        // Runs main-looper tasks scheduled up to two seconds ahead, so any delayed relabelling of
        // the switch has run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.click_open_ip_connection), ipSwitch.getText().toString());
        type(screen, "127.0.0.1");
        // With the switch off, even a valid address is refused with a toast and the screen stays
        // open.
        key(screen, R.id.tv_number_confirm);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.ip_switch_off), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Opened again with nothing saved: the master is found by UDP broadcast on the Wi-Fi
        // network (127.0.0.1/8 here) and the socket connects to it.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        // Discovery takes the network from WifiManager's DhcpInfo, which the shadow now returns.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ipSwitch.performClick();
        // The limit is longer here because the master must be discovered before the socket can
        // connect.
        StandInRule.await("socket connected", socketConnected(), 30);
        StandInRule.await("banner hidden", shows(banner, View.INVISIBLE), 5);
        // The reply thread hands the IP to the socket monitor, then saves it.
        StandInRule.await("IP saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "127.0.0.1".equals(ShareHelper.getStringValue(sp, "socket_server_ip"));
            }
        }, 5);
        // Lets delayed UI tasks run so the switch label reflects the reopened connection.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.click_disconnect_ip), ipSwitch.getText().toString());

        // the discovery holds its multicast lock while it listens and lets it go when it stops
        WifiManager.MulticastLock lock = ReflectionHelpers.getField(ReflectionHelpers.getField(app, "udpServer"), "lock");
        ipSwitch.performClick();
        // Switching off again needs the box to be confirmed, as in the first half.
        confirmBox(screen, R.id.fl_ip_input);
        StandInRule.await("banner shown", shows(banner, View.VISIBLE), 10);
        assertFalse(app.isIPSwitchOpen());
        StandInRule.await("discovery stopped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Binding the port succeeds only once nothing else holds it; try-with-resources
                // closes the probe at once so it never blocks the app's own bind.
                try (DatagramSocket reply = new DatagramSocket(17002)) {
                    return true;
                } catch (SocketException e) {
                    return false;
                }
            }
        }, 5);
        // The lock is polled because it is released after discovery stops rather than at the same
        // moment.
        StandInRule.await("multicast lock released", () -> !lock.isHeld(), 10);
        controller.pause().stop().destroy();
    }

    /**
     * Clicks one keypad key by its id.
     */
    private static void key(Activity activity, int keyId) {
        activity.findViewById(keyId).performClick();
    }
}
