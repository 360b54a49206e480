package com.elnolin.serveddesk;

import static com.elnolin.serveddesk.StandInRule.awaitStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnolin.serveddesk.ui.LauncherActivity;
import com.elnolin.serveddesk.ui.served.ServedUpdateActivity;
import com.ralsalor.mobile.cashupdate.CashUpdateManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

/** The self-update check of LauncherActivity against the cloud stand-in (app 1014, version 1). */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    @ClassRule
    public static final StandInRule STAND_INS = new StandInRule(false);

    /**
     * Held so that close and tearDown can destroy whatever launcher a test left running.
     */
    private ActivityController<LauncherActivity> controller;

    @After
    public void tearDown() throws Exception {
        close();
        StandInRule.closeAppChannels();
        // The release is reset even when a test fails, because tearDown always runs.
        STAND_INS.standIns.state.releaseApp("1014", 1, 2);
    }

    /**
     * Nulls the controller, so a second call does nothing; tests call it mid-test before launching
     * again.
     */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Launches logged in as a served screen: the login check then opens ServedUpdateActivity. */
    private LauncherActivity launch() {
        SharedPreferences sp = ShareHelper.getSp(RuntimeEnvironment.getApplication());
        ShareHelper.setLoginStatus(sp, "E1001", STAND_INS.standIns.state.createSession("E1001", "M01"), "M01", "莲花面馆");
        ShareHelper.setIntValue(sp, "view_type", 2);
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        return controller.get();
    }

    /**
     * Polls until the latest AlertDialog exists and is showing, with a limit of 20, then returns
     * it.
     */
    private static AlertDialog awaitUpdateDialog() throws Exception {
        StandInRule.await("the update dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        }, 20);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reaching ServedUpdateActivity means the launcher went past the update step to the login
     * check.
     */
    private static void assertLoginCheck(Intent started) {
        assertEquals(ServedUpdateActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The install intent names the downloaded copy of stubs/files/update.apk; the HUD showed progress. */
    private static void assertInstalled(LauncherActivity activity) throws Exception {
        Intent install = awaitStarted(activity);
        // The bytes of the file the data URI points at must equal the stub package exactly.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/update.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // The HUD is the latest dialog of any kind, but not an AlertDialog; it must have been
        // shown and be closed by now.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertFalse(hud instanceof AlertDialog);
        assertTrue(ShadowDialog.getShownDialogs().contains(hud));
        String label = label(hud.getWindow().getDecorView());
        String format = activity.getString(R.string.update_downloading);
        // Only the text of the format before %d is kept, followed by digits and a percent sign: a
        // prefix "P " accepts "P 37%".
        assertTrue(label, label.matches(format.substring(0, format.indexOf("%d")) + "\\d+%"));
        assertFalse(hud.isShowing());
    }

    /**
     * Searches depth-first and returns the text of the first TextView it finds, or null if there
     * is none.
     */
    private static String label(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String label = label(((ViewGroup) view).getChildAt(i));
                if (label != null) {
                    return label;
                }
            }
        }
        return null;
    }

    @Test
    public void optionalUpdateCancelsToLoginOrDownloadsAndInstalls() throws Exception {
        STAND_INS.standIns.state.releaseApp("1014", 2, 3);
        LauncherActivity activity = launch();
        AlertDialog dialog = awaitUpdateDialog();
        assertEquals("ServedDesk 1.0.1: stand-in update",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancelling an optional update goes on to the login check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertLoginCheck(awaitStarted(activity));
        close();

        STAND_INS.standIns.state.releaseApp("1014", 2, 2);
        activity = launch();
        // Accepting the update downloads the package and starts its install.
        awaitUpdateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstalled(activity);
    }

    @Test
    public void forcedUpdateOnlyUpdatesAndInstalls() throws Exception {
        STAND_INS.standIns.state.releaseApp("1014", 2, 1);
        LauncherActivity activity = launch();
        AlertDialog dialog = awaitUpdateDialog();
        // A forced update cannot be dismissed: the dialog is not cancelable and its cancel button
        // is hidden.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The HUD shows; then, the main looper held, the download ends and garbage is collected.
        ShadowLooper.idleMainLooper();
        // About three seconds in all, thirty collections with 100 ms sleeps in between, while the
        // download finishes.
        for (int i = 0; i < 30; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertInstalled(activity);
    }

    /** A package host that compresses when asked to: the package is saved as it is. */
    @Test
    public void downloadFromAHostThatCompressesInstallsThePackage() throws Exception {
        final byte[] apk = Files.readAllBytes(new File("stubs/files/update.apk").toPath());
        // Port 0 lets the system pick a free port, which is read back from getAddress for the URL.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                // The body is gzipped only when the request allows it, so the test covers a client
                // that asks for compression.
                boolean gzip = accepted != null && accepted.contains("gzip");
                if (gzip) {
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                // A length of 0 makes HttpServer send the gzipped body chunked, since its size is
                // not known in advance; otherwise the exact length is sent.
                exchange.sendResponseHeaders(200, gzip ? 0 : apk.length);
                OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody();
                out.write(apk);
                // Closing the GZIPOutputStream writes the gzip trailer and closes the response
                // body.
                out.close();
            }
        });
        host.start();
        try {
            LauncherActivity activity = launch();
            // Waiting for the login check first makes sure the launcher's own check is done before
            // a download is started directly.
            assertLoginCheck(awaitStarted(activity));
            CashUpdateManager.getInstance().startDialogUpdate(activity,
                    "http://127.0.0.1:" + host.getAddress().getPort() + "/update.apk", activity.mOnUpdateDialogListener);
            assertInstalled(activity);
        } finally {
            // Stops the host with no delay, even when an assertion failed.
            host.stop(0);
        }
    }

    @Test
    public void failedCheckGoesOnToLoginAndFailedDownloadSaysSo() throws Exception {
        STAND_INS.standIns.state.releaseApp("1014", 2, 2);
        LauncherActivity activity = launch();
        AlertDialog dialog = awaitUpdateDialog();
        // The cloud is stopped only after the dialog is up, so the check succeeds and the download
        // then fails.
        STAND_INS.standIns.cloud.stop();
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StandInRule.await("the failure toast", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "下载更新失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast());
                }
            }, 20);
            // After the failure the HUD is closed and no screen is started.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());
            close();

            // Relaunching with the cloud still down, the failed check goes straight on to the
            // login check.
            assertLoginCheck(awaitStarted(launch()));
        } finally {
            // Restarted in finally so later tests find the cloud running again.
            STAND_INS.standIns.cloud.start(18080, 80);
        }
    }
}
