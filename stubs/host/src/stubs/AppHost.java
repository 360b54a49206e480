/*
 * Stand-in for the Android device that hosts the app (system launcher, activity manager, screen,
 * media player, speaker, Wi-Fi): runs the app under Robolectric. Starts the manifest's launch
 * activity in the real ServedApplication (or, with -Dhost.boot=true, delivers BOOT_COMPLETED
 * instead), starts each activity and service the app asks for (a singleTask screen already running
 * comes to the front) and destroys those that finish or are stopped, taps the views named on the
 * command line in order (each when it is on screen, a few seconds after the last change of screen
 * or dialog and a second after the last tap), runs the main looper in step with real time for the
 * given seconds so the app's background threads can post back, draws the top screen a few times a
 * second, and saves each screen shown (when it is covered or finishes, when a dialog shows or goes,
 * and the last one at the end) as target/screens/NN-Activity.png, with its dialogs drawn over it.
 * Run by stubs/start.sh:
 *   mvn -B -q surefire:test -Dtest=AppHost -Dhost.seconds=30 -Dhost.taps=sel_queue_layout
 * with the stand-ins (stubs.StandIns) running.
 * A tap names a view id of the app (sel_queue_layout) or of Android (android:id/button1), in a
 * shown dialog or on the top screen; NAME:N taps the N-th child (from 0) of that view; +N makes
 * the next tap wait N seconds more (time to act from the stand-ins' console).
 * Every clip and video the app plays lasts a second (player and metadata); the Wi-Fi is the
 * loopback network 127.0.0.1/255.0.0.0, so the app's UDP discovery broadcasts to 127.255.255.255.
 * When the app ends its process (System.exit), its screens and channels end; an activity it
 * started just before comes up in a new process of the app, else the run ends.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elnolin.serveddesk.ServedApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels, which the saved PNG screens need,
 * and the qualifiers fix the device's screen at 1280×720 dp landscape whatever the app's layouts
 * ask for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {AppHost.LoopbackWifi.class, AppHost.ClipMetadata.class,
        AppHost.Speaker.class})
public class AppHost {
    /** Every clip and video the app plays lasts this long. */
    private static final int CLIP_MS = 1000;
    /** A tap comes this long after the last change of screen or dialog, or after the last tap. */
    private static final long TAP_PAUSE_MS = 3000;
    private static final long TAP_AFTER_TAP_MS = 1000;
    /** The display draws the top screen this often. */
    private static final long FRAME_MS = 200;
    private static final Pattern CHILD = Pattern.compile("(.+):(\\d+)");
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final File dir = new File("target/screens");
    /** The dialogs shown at the last look, with the texts they showed. */
    private final Map<Dialog, List<String>> dialogs = new HashMap<>();
    private Application app;
    private int shots;
    private int startIds;
    private volatile boolean exited;

    /** The device's Wi-Fi: the loopback network 127.0.0.1/255.0.0.0. */
    @Implements(WifiManager.class)
    public static class LoopbackWifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected DhcpInfo getDhcpInfo() {
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = 0x0100007F; // DhcpInfo keeps the first octet in the lowest byte
            dhcp.netmask = 0x000000FF;
            return dhcp;
        }
    }

    /** The device's media metadata: each clip lasts CLIP_MS. */
    @Implements(MediaMetadataRetriever.class)
    public static class ClipMetadata extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            // A real retriever reads the duration from the file; here the duration key falls back
            // to 1000 ms whenever the Robolectric shadow has no value for the source, and every
            // other key passes through unchanged.
            String value = super.extractMetadata(keyCode);
            return value == null && keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION
                    ? String.valueOf(CLIP_MS) : value;
        }
    }

    /** The device's speaker: tells which clip each sound pool playback is. */
    @Implements(SoundPool.class)
    public static class Speaker extends ShadowSoundPool {
        private final SparseArray<String> clips = new SparseArray<>();

        @Implementation
        @Override
        protected int load(String path, int priority) {
            int id = super.load(path, priority);
            clips.put(id, new File(path).getName());
            return id;
        }

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            int id = super.load(context, resId, priority);
            clips.put(id, context.getResources().getResourceEntryName(resId));
            return id;
        }

        @Implementation
        @Override
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int player) {
            // Playback makes no sound here, unlike a real SoundPool; the file or resource name
            // recorded at load is printed instead, or null for an id this pool did not load.
            System.out.println("host: speaker plays " + clips.get(soundId));
            return super._play(soundId, left, right, priority, loop, rate, player);
        }
    }

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("host.seconds", 20);
        List<String> taps = new ArrayList<>();
        for (String tap : System.getProperty("host.taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                taps.add(tap.trim());
            }
        }
        dir.mkdirs();
        File[] old = dir.listFiles();
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        // Every media source the app opens reports a 1000 ms length with no preparation delay,
        // unlike a real MediaPlayer, which takes the length from the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        // The app's System.exit ends its process, not the device.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited = true;
                throw new SecurityException("the app's process ends (exit " + status + ")");
            }
        });
        try {
            app = RuntimeEnvironment.getApplication();
            if (Boolean.getBoolean("host.boot")) {
                System.out.println("host: boot completed");
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                shadowOf(Looper.getMainLooper()).idle();
                follow();
            } else {
                start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            }
            loop(seconds, taps);
        } finally {
            System.setSecurityManager(null);
        }
    }

    private void loop(long seconds, List<String> taps) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        long nextTap = System.currentTimeMillis() + TAP_PAUSE_MS;
        long nextFrame = 0;
        long last = System.nanoTime();
        while (System.currentTimeMillis() < end && !screens.isEmpty()) {
            Thread.sleep(20);
            long now = System.nanoTime();
            try {
                // On a device the main looper runs by itself; under Robolectric's paused looper it
                // runs only when idled, so each pass advances its clock by the real nanoseconds
                // since the last pass, letting delayed messages and posts from background threads
                // fire at about real time.
                shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.NANOSECONDS);
            } catch (SecurityException ended) {
                // System.exit in a message of the main looper
            }
            last = now;
            if (exited && !restart()) {
                break;
            }
            if (!screens.isEmpty() && System.currentTimeMillis() >= nextFrame) {
                draw(top());
                nextFrame = System.currentTimeMillis() + FRAME_MS;
            }
            if (follow()) {
                nextTap = Math.max(nextTap, System.currentTimeMillis() + TAP_PAUSE_MS);
            } else if (!taps.isEmpty() && !screens.isEmpty() && System.currentTimeMillis() >= nextTap) {
                if (taps.get(0).matches("\\+\\d+")) {
                    System.out.println("host: the next tap waits " + taps.get(0).substring(1) + " s");
                    nextTap = System.currentTimeMillis() + 1000 * Long.parseLong(taps.remove(0).substring(1));
                    continue;
                }
                View view = find(taps.get(0));
                if (view != null && view.isShown()) {
                    System.out.println("host: tap " + taps.get(0) + " on " + top().getClass().getSimpleName());
                    taps.remove(0);
                    try {
                        view.performClick();
                    } catch (SecurityException ended) {
                        // System.exit in the click
                    }
                    nextTap = System.currentTimeMillis() + TAP_AFTER_TAP_MS;
                    if (exited && !restart()) {
                        break;
                    }
                }
            }
        }
        if (!screens.isEmpty()) {
            shot(top());
        }
        if (!taps.isEmpty()) {
            System.out.println("host: not found on screen, not tapped: " + taps);
        }
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** The dialogs now showing on screens that are not destroyed, the latest last. */
    private static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Activity owner = owner(dialog);
            if (dialog.isShowing() && !shown.contains(dialog) && (owner == null || !owner.isDestroyed())) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** The screen a dialog was made on, or null. */
    private static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The view a tap names, in the latest shown dialog that has it, else on the top screen. */
    private View find(String tap) {
        Matcher child = CHILD.matcher(tap);
        String name = child.matches() ? child.group(1) : tap;
        int id = name.contains(":id/") ? app.getResources().getIdentifier(name, null, null)
                : app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            return null;
        }
        List<View> roots = new ArrayList<>();
        List<Dialog> shown = shownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            roots.add(shown.get(i).getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            View view = root.findViewById(id);
            if (view != null && child.matches()) {
                int index = Integer.parseInt(child.group(2));
                view = view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount()
                        ? ((ViewGroup) view).getChildAt(index) : null;
            }
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The app's process has ended: its screens (the last one saved) and channels end; its started
     * services go on, as the system starts them again. Activities it started just before come up
     * in a new process; true when one did.
     */
    private boolean restart() throws IOException {
        exited = false;
        System.out.println("host: the app's process ended");
        List<Intent> pending = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (type(next, Activity.class) != null) {
                pending.add(next);
            }
        }
        while (shadowOf(app).getNextStartedService() != null) {
            // services asked for by the ended process
        }
        if (!screens.isEmpty()) {
            shot(top());
            // the top screen was running; those below it are stopped already
            screens.get(screens.size() - 1).pause().stop();
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.remove(i).destroy();
        }
        ServedApplication ended = (ServedApplication) app;
        ended.disconnectSocket();
        ended.stopUdpServer();
        ended.unRegistMes();
        dialogs.clear();
        if (pending.isEmpty()) {
            return false;
        }
        System.out.println("host: a new process of the app starts");
        // A new process would build a new Application; here onCreate runs again on the same
        // object, so fields it set before the exit keep their values unless onCreate resets them.
        app.onCreate();
        for (Intent intent : pending) {
            start(intent);
        }
        return true;
    }

    /**
     * Starts what the app asked for, then destroys what finished; true when the top screen or the
     * dialogs shown changed.
     */
    private boolean follow() throws IOException {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = type(next, Service.class);
            if (type != null) {
                ServiceController<? extends Service> service = services.get(type.getName());
                if (service == null) {
                    System.out.println("host: start service " + type.getSimpleName());
                    service = Robolectric.buildService(type, next).create();
                    services.put(type.getName(), service);
                }
                service.withIntent(next).startCommand(0, ++startIds);
            }
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = next.getComponent() == null ? null
                    : services.remove(next.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            changed |= start(next);
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (screen.get().isFinishing()) {
                boolean wasTop = i == screens.size() - 1;
                if (wasTop) {
                    shot(screen.get());
                    screen.pause().stop();
                }
                screen.destroy();
                screens.remove(i);
                if (wasTop && !screens.isEmpty()) {
                    screens.get(screens.size() - 1).restart().resume();
                }
                changed = true;
            }
        }
        List<Dialog> shown = shownDialogs();
        boolean dialogsChanged = !dialogs.keySet().equals(new HashSet<>(shown));
        dialogs.keySet().retainAll(shown);
        for (Dialog dialog : shown) {
            List<String> texts = texts(dialog.getWindow().getDecorView(), new ArrayList<String>());
            if (!texts.equals(dialogs.put(dialog, texts))) {
                System.out.println("host: dialog " + dialog.getClass().getSimpleName() + " shows " + texts);
            }
        }
        if (dialogsChanged) {
            if (!screens.isEmpty()) {
                shot(top());
            }
            changed = true;
        }
        return changed;
    }

    /** The texts a view shows, in order. */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** The class of this app that the intent names, or null (e.g. another app's screen). */
    private <T> Class<? extends T> type(Intent intent, Class<T> kind) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null && kind == Activity.class) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            name = info == null ? null : info.activityInfo.name;
        }
        try {
            return Class.forName(name == null ? "" : name).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            System.out.println("host: started, for another app (nothing here handles it): " + intent);
            return null;
        }
    }

    private boolean start(Intent intent) throws IOException {
        Class<? extends Activity> type = type(intent, Activity.class);
        if (type == null) {
            return false;
        }
        // The old screens are only marked finishing here; follow destroys them on its next pass,
        // after the new screen is already on top.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> screen : screens) {
                screen.get().finish();
            }
        }
        // Only the manifest's launchMode is read; task affinity and separate tasks are not
        // modelled, so a singleTask screen is looked for in the one stack of screens.
        if (launchMode(type) == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (screens.get(i).get().getClass() == type && !screens.get(i).get().isFinishing()) {
                    // the screen comes to the front with the intent; those above it finish
                    System.out.println("host: bring " + type.getSimpleName() + " to the front");
                    for (int above = screens.size() - 1; above > i; above--) {
                        screens.get(above).get().finish();
                    }
                    screens.get(i).newIntent(intent);
                    return true;
                }
            }
        }
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null) {
            shot(below.get());
            below.pause();
        }
        System.out.println("host: start " + type.getSimpleName() + " " + Arrays.toString(
                intent.getExtras() == null ? new String[0] : intent.getExtras().keySet().toArray(new String[0])));
        screens.add(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
        return true;
    }

    private int launchMode(Class<? extends Activity> type) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the manifest does not list starts as standard instead of failing, as it
            // would on a device with ActivityNotFoundException.
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /** Saves the screen as it is drawn now. */
    private void shot(Activity activity) throws IOException {
        Bitmap bitmap = draw(activity);
        if (bitmap == null) {
            return;
        }
        File file = new File(dir, String.format(Locale.ROOT, "%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("host: screen " + file);
    }

    /**
     * Draws the screen with the dialogs showing over it (centred, dimming what is behind), as the
     * device's display does a few times a second (so drawables that animate, such as Glide's
     * cross-fade to a loaded image, run on); null before the screen is laid out.
     */
    private Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : shownDialogs()) {
            if (owner(dialog) != null && owner(dialog) != activity) {
                continue;
            }
            View window = dialog.getWindow().getDecorView();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (255 * params.dimAmount), 0, 0, 0));
            }
            if (window.getWidth() > 0 && window.getHeight() > 0) {
                int save = canvas.save();
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restoreToCount(save);
            }
        }
        return bitmap;
    }
}
