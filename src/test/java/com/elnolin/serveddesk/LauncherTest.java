/*
 * Drives LauncherActivity and the boot broadcast under Robolectric and checks which screen the app
 * opens next through shadowOf(app).getNextStartedActivity. Shared preferences hold the chosen mode
 * under view_type (1 queue, 2 served) and a login set by ShareHelper.setLoginStatus with a session
 * created on the STAND_INS state. After the launcher's update check, a login without a mode is
 * cleared, and a full login is sent on to that mode's update screen. Each test ends by closing the
 * app channels.
 */
package com.elnolin.serveddesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elnolin.serveddesk.ui.LauncherActivity;
import com.elnolin.serveddesk.ui.queue.QueueLoginActivity;
import com.elnolin.serveddesk.ui.queue.QueueUpdateActivity;
import com.elnolin.serveddesk.ui.served.ServedLoginActivity;
import com.elnolin.serveddesk.ui.served.ServedUpdateActivity;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** The entry screen (mode tiles, resuming a stored login) and the start after boot. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @ClassRule
    public static final StandInRule STAND_INS = new StandInRule(false);

    /**
     * Robolectric's application and its preferences, so a login written here is exactly what the
     * launcher reads on setup.
     */
    private final ServedApplication app = (ServedApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = ShareHelper.getSp(app);

    @After
    public void closeChannels() {
        StandInRule.closeAppChannels();
    }

    @Test
    public void tilesStoreTheModeAndOpenItsLoginScreen() throws Exception {
        // A login without a chosen mode is dropped once the update check ("no update") is done.
        ShareHelper.setLoginStatus(sp, "E1001", STAND_INS.standIns.state.createSession("E1001", "M01"), "M01", "莲花面馆");
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The check finishes off the test thread, so the test polls until the login is cleared,
        // with 20 as await's limit, and then expects that no activity was started.
        StandInRule.await("the login check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShareHelper.isLogin(sp);
            }
        }, 20);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Each tile stores its view_type and starts that mode's login screen without finishing the
        // launcher, which lets both tiles be clicked in one activity.
        launcher.get().findViewById(R.id.sel_queue_layout).performClick();
        assertEquals(1, ShareHelper.getIntValue(sp, "view_type"));
        assertEquals(QueueLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        launcher.get().findViewById(R.id.sel_served_layout).performClick();
        assertEquals(2, ShareHelper.getIntValue(sp, "view_type"));
        assertEquals(ServedLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(launcher.get().isFinishing());
        // Walking the lifecycle down releases the activity before the test ends.
        launcher.pause().stop().destroy();
    }

    @Test
    public void storedLoginOpensTheUpdateScreenOfTheStoredModeAndFinishes() throws Exception {
        Class<?>[] updateScreens = {QueueUpdateActivity.class, ServedUpdateActivity.class};
        // viewType 1 maps to updateScreens[0], QueueUpdateActivity, and 2 maps to
        // updateScreens[1], ServedUpdateActivity, the same numbering the tiles store.
        for (int viewType = 1; viewType <= 2; viewType++) {
            ShareHelper.setIntValue(sp, "view_type", viewType);
            ShareHelper.setLoginStatus(sp, "E1001", STAND_INS.standIns.state.createSession("E1001", "M01"), "M01", "莲花面馆");
            final ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
            // The next started activity is read only after the launcher has finished, because the
            // launcher finishes once it has forwarded the stored login.
            StandInRule.await("the launcher to finish", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return launcher.get().isFinishing();
                }
            }, 20);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(updateScreens[viewType - 1].getName(), next.getComponent().getClassName());
            // The default false means an intent without the needFilterPushMsg extra fails this
            // check.
            assertTrue(next.getBooleanExtra("needFilterPushMsg", false));
            launcher.pause().stop().destroy();
        }
    }

    @Test
    public void bootCompletedStartsTheLaunchActivity() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs on the main looper; idling it lets the receiver start the
        // launcher before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    }
}
