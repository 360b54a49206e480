/*
 * Stand-in for the Android device that hosts the app (system launcher, activity manager, screen):
 * runs the app under Robolectric. Starts the manifest's launch activity in the real
 * ServedApplication, starts each activity and service the app asks for and destroys those that
 * finish or are stopped, taps
 * the views named on the command line in order (each when it is on the top screen, a few seconds
 * after the last change), runs the main looper in step with real time for the given seconds so the
 * app's background threads can post back, and saves each screen shown (when it is covered or
 * finishes, and the last one at the end) as target/screens/NN-Activity.png. Run by stubs/start.sh:
 *   mvn -B -q surefire:test -Dtest=AppHost -Dhost.seconds=30 -Dhost.taps=sel_queue_layout
 * with the stand-ins (stubs.StandIns) running. The Wi-Fi DHCP info stays unset, so the app's UDP
 * discovery goes to loopback.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class AppHost {
    private static final long TAP_PAUSE_MS = 3000;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final File dir = new File("target/screens");
    private Application app;
    private int shots;
    private int startIds;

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
        app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        long end = System.currentTimeMillis() + seconds * 1000;
        long nextTap = System.currentTimeMillis() + TAP_PAUSE_MS;
        long last = System.nanoTime();
        while (System.currentTimeMillis() < end && !screens.isEmpty()) {
            Thread.sleep(20);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.NANOSECONDS);
            last = now;
            if (follow()) {
                nextTap = System.currentTimeMillis() + TAP_PAUSE_MS;
            } else if (!taps.isEmpty() && !screens.isEmpty() && System.currentTimeMillis() >= nextTap) {
                int id = app.getResources().getIdentifier(taps.get(0), "id", app.getPackageName());
                View view = id == 0 ? null : top().findViewById(id);
                if (view != null && view.isShown()) {
                    System.out.println("host: tap " + taps.get(0) + " on " + top().getClass().getSimpleName());
                    taps.remove(0);
                    view.performClick();
                    nextTap = System.currentTimeMillis() + TAP_PAUSE_MS;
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

    /** Starts what the app asked for, then destroys what finished; true when the top screen changed. */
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
        return changed;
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
            System.out.println("host: nothing here handles " + intent);
            return null;
        }
    }

    private boolean start(Intent intent) throws IOException {
        Class<? extends Activity> type = type(intent, Activity.class);
        if (type == null) {
            return false;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> screen : screens) {
                screen.get().finish();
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

    private void shot(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(dir, String.format(Locale.ROOT, "%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("host: screen " + file);
    }
}
