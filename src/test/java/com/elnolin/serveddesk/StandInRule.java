/*
 * Gives the served-mode tests their shared peers and polling helpers. before starts the optional
 * broker script and waits for its port, then builds StandIns from the seed data and the files
 * directory and starts it; after stops them. The static helpers work on Robolectric's main looper:
 * await idles it and polls a condition in real time, and the other waits build on it. showsQr,
 * type, text and clickExpectingExit read or drive views. closeAppChannels also resets EventBus's
 * default instance.
 */
package com.elnolin.serveddesk;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.Socket;

import stubs.StandIns;

/**
 * Starts the stand-in peers (stubs/) for a test class and stops them after it: the cloud API and
 * files on 127.0.0.1:18080 (BuildConfig.API_ROOT), the image host on 127.0.0.1:80, the LAN master
 * on 17001/17003 answering to 17002, and, when asked for, the MQTT broker (stubs/mosquitto.sh, 127.0.0.1:1883).
 * After each test the app's own channels are closed through its API, so the next test's app can
 * bind the same ports.
 */
public class StandInRule extends ExternalResource {
    /**
     * The broker address handed to StandIns; it is the port that waitForPort checks.
     */
    public static final String BROKER = "tcp://127.0.0.1:1883";
    private final boolean withBroker;
    /**
     * Stays null when no broker is asked for, so after skips it.
     */
    private Process broker;
    /**
     * Null until before runs; tests reach the StandIns state, console and cloud through it.
     */
    public StandIns standIns;

    public StandInRule(boolean withBroker) {
        this.withBroker = withBroker;
    }

    @Override
    protected void before() throws Throwable {
        if (withBroker) {
            // inheritIO sends the script's output to the test log. The port is awaited before
            // StandIns is built because StandIns is given the broker address.
            broker = new ProcessBuilder("sh", "stubs/mosquitto.sh", "run").inheritIO().start();
            waitForPort(1883);
        }
        standIns = new StandIns(new File("stubs/data/seed.json"), new File("stubs/files"), BROKER);
        standIns.start(18080, 80, 17001, 17003, 17002);
    }

    @Override
    protected void after() {
        // StandIns is stopped first, and the broker process is destroyed only if one was started.
        standIns.stop();
        if (broker != null) {
            broker.destroy();
        }
    }

    /** Logged in as a queue screen of E1001 (LauncherActivity's queue tile writes view_type 1). */
    public ServedApplication loginAsQueue() {
        ServedApplication app = (ServedApplication) org.robolectric.RuntimeEnvironment.getApplication();
        android.content.SharedPreferences sp = ShareHelper.getSp(app);
        ShareHelper.setIntValue(sp, "view_type", 1);
        // The session comes from the StandIns state, so requests made with it are accepted.
        ShareHelper.setLoginStatus(sp, "E1001", standIns.state.createSession("E1001", "M01"), "M01", "莲花面馆");
        return app;
    }

    /** Waits until the app holds the LAN master's version (its 206 answer follows each connection). */
    public void awaitMastersVersion(final ServedApplication app) throws Exception {
        await("the master's version", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled until the platform's version equals the one the StandIns state reports
                // for the LAN master, or 15 seconds pass.
                return app.getPlatform().getFireQueueVersionCode() == standIns.state.lanVersionCode();
            }
        }, 15);
    }

    /** The text of the QR code an ImageView shows, read as a drawn code (a camera-image search misses some). */
    private static String decodeQr(android.widget.ImageView image) throws Exception {
        // Assumes the drawable is a BitmapDrawable; any other drawable throws ClassCastException
        // here. Pixels are read row by row with a stride equal to the width.
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells the reader the image holds only the code, with no search for it in a
        // wider picture. A failed decode throws a ReaderException, which showsQr catches.
        return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(
                        bitmap.getWidth(), bitmap.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** The text of a TextView under the given view. */
    public static String text(android.view.View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps an address on the IP keypad ('<' is the delete key). */
    public static void type(android.app.Activity activity, String keys) {
        for (char c : keys.toCharArray()) {
            // '.' and '<' map to fixed ids; any other character is looked up by the name
            // tv_number_ plus that character.
            int id = c == '.' ? R.id.tv_point : c == '<' ? R.id.imgBtn_number_delete
                    : activity.getResources().getIdentifier("tv_number_" + c, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
        }
    }

    /** Waits for the next activity the given one starts; gives its intent. */
    public static android.content.Intent awaitStarted(final android.app.Activity activity) throws Exception {
        await("a started activity", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued; getNextStartedActivity below then takes it off.
                return org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null;
            }
        }, 30);
        return org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Whether the image shows the QR code of the given text (false while it shows the placeholder). */
    public static boolean showsQr(android.widget.ImageView image, String text) throws Exception {
        try {
            return decodeQr(image).equals(text);
        } catch (com.google.zxing.ReaderException notYet) {
            return false;
        }
    }

    /** Clicks a view whose handler ends the process (System.exit(0)): the exit is stopped. */
    public static void clickExpectingExit(android.view.View view) {
        // An array, so the anonymous manager can write to it. -1 means no exit was attempted,
        // which fails the final assertion.
        final int[] exit = {-1};
        // Allowing every permission lets all other operations run; only checkExit records the
        // status and throws, so the handler's exit unwinds into the catch. The finally block
        // removes the manager again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            view.performClick();
        } catch (SecurityException stopped) {
            // the exit, stopped
        } finally {
            System.setSecurityManager(null);
        }
        org.junit.Assert.assertEquals("the process was ended with status 0", 0, exit[0]);
    }

    /** Closes what ServedApplication opened (socket monitor, UDP discovery, pushes); drops the event bus. */
    public static void closeAppChannels() {
        ServedApplication app = ServedApplication.getInstance();
        // No application instance means nothing was opened, so nothing is closed.
        if (app != null) {
            app.disconnectSocket();
            app.stopUdpServer();
            app.unRegistMes();
        }
        // A fresh bus for the next test: Robolectric's looper reset can drop the main-thread poster's
        // queued message, and that poster then never delivers a background post again.
        org.robolectric.util.ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
    }

    /**
     * Runs the main looper until the condition holds (work of the app's background threads is
     * posted back to it), failing after the given seconds.
     */
    public static void await(String what, java.util.concurrent.Callable<Boolean> condition, int seconds) throws Exception {
        // The deadline is wall-clock time, for example 20 seconds gives 20 000 ms. The 50 ms sleep
        // gives background threads time to post their work. Any exception from the condition other
        // than ConcurrentModificationException ends the wait by propagating.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                if (condition.call()) {
                    return;
                }
            } catch (java.util.ConcurrentModificationException writing) {
                // an app thread is adding to what the condition reads (e.g. a sound pool's plays): look again
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static void waitForPort(int port) throws Exception {
        // 1800 tries 100 ms apart make the 3 minutes. A successful connection is closed at once by
        // try-with-resources.
        for (int i = 0; i < 1800; i++) { // up to 3 min: the first run may install mosquitto
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on 127.0.0.1:" + port);
    }
}
