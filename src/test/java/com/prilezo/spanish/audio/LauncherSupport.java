/*
 * Brings up app screens under Robolectric the way a device would. startLauncher resets Glide and
 * binds real AudioService and AudioCacheService instances so that a screen's bindService reaches
 * their binders. It then resolves the launcher intent and passes it to start. start builds the
 * activity through setup and drains the main looper. It then calls runPlaylistManager, which feeds
 * queued playlist-manager intents to a real manager one by one, idling between them so each reply
 * can trigger the next request. BOUND keeps every bound service reachable for the whole run, and
 * awaitDashboardImages polls until Glide has filled every dashboard image.
 */
package com.prilezo.spanish.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts activities and binds local services as Android would, for the tests and the start runner. */
final class LauncherSupport {

    /** Each service bound here, held for the run as Android holds a bound service; ServiceBinder holds it only weakly. */
    private static final List<Service> BOUND = new ArrayList<>();

    /**
     * Holds static helpers only and is never instantiated.
     */
    private LauncherSupport() {
    }

    /**
     * Starts the activity that the manifest's MAIN/LAUNCHER intent names, with the local services
     * that screens bind ready to bind, and with a new Glide: Glide
     * is a process-wide singleton, and a load an earlier test left in flight (its result dropped
     * with that test's main looper queue) would hold every later load of the same image.
     */
    static Activity startLauncher() throws Exception {
        // tearDown is reached by reflection with setAccessible, and it is invoked with a null
        // receiver because it is static. It runs before any activity starts, so the first image
        // load goes through a new Glide.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Application app = RuntimeEnvironment.getApplication();
        // Both services are bound before the launch, so their binders are registered by the time
        // the screen's bindService runs during setup.
        bindAudioService(app);
        bindCacheService(app);
        // Resolves the manifest's MAIN/LAUNCHER activity as an explicit component, which start
        // then loads by class name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    /** A screen's bindService(action) reaches the service's onBind, as on a device. */
    static <T extends Service> T bindLocalService(Application app, String action, T service) {
        // Builds an intent with both the action and the explicit component. The shadow maps
        // bindService calls that match it to this component and to the binder returned by the
        // single onBind call made here.
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()), service.onBind(intent));
        // Entries are never removed, so each call adds one more service that stays strongly
        // reachable until the run ends.
        BOUND.add(service);
        return service;
    }

    /** A real AudioService that the screens' bindService reaches. */
    static AudioService bindAudioService(Application app) {
        return bindLocalService(app, "com.prilezo.spanish.audio.audio.action.START", Robolectric.buildService(AudioService.class).create().get());
    }

    /** A real AudioCacheService that the screens' bindService reaches. */
    static AudioCacheService bindCacheService(Application app) {
        return bindLocalService(app, "com.prilezo.spanish.audio.AudioCache.action.START", Robolectric.buildService(AudioCacheService.class).create().get());
    }

    /** Starts (create, start, resume, visible) the activity that the explicit intent names. */
    static Activity start(Intent intent) throws Exception {
        // Requires an explicit component: a null component throws NullPointerException, and
        // asSubclass throws ClassCastException for a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Drains messages posted during setup before the queued started services are processed.
        shadowOf(Looper.getMainLooper()).idle();
        runPlaylistManager(RuntimeEnvironment.getApplication());
        return activity;
    }

    /**
     * Hands each started playlist-manager intent, in order, to a real Audio66752_PlaylistManager
     * and idles the main looper after each, so the screen's receiver answers and may start the
     * next, as Android works through the IntentService's queue. Other started services stay queued.
     */
    static void runPlaylistManager(Application app) {
        Audio66752_PlaylistManager manager = Robolectric.buildService(Audio66752_PlaylistManager.class).create().get();
        List<Intent> others = new ArrayList<>();
        // Pops started services until the queue is empty. A handled intent's reply may start
        // another service, so the loop also picks up requests queued while it runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Handles only intents whose explicit component is the playlist manager. Implicit
            // intents, which have a null component, go to others.
            if (intent.getComponent() != null && Audio66752_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                manager.onHandleIntent(intent);
                // Idling delivers the manager's reply to the screen, whose receiver may queue the
                // next request before the loop polls again.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                others.add(intent);
            }
        }
        // Starts the other services again in their original order, so they are back in the queue
        // for later checks to read.
        for (Intent other : others) {
            app.startService(other);
        }
    }

    /** Idles the main looper until Glide has set an image into every dashboard entry (10 s at most). */
    static RecyclerView awaitDashboardImages(Activity dashboard) throws InterruptedException {
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Uses a wall-clock deadline with a 20 ms sleep between passes, which gives loads running
        // off the main looper time to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // An empty recycler counts as not loaded, so the loop waits for at least one entry.
            // Any entry with a null drawable keeps loaded false.
            boolean loaded = recycler.getChildCount() > 0;
            for (int i = 0; i < recycler.getChildCount(); i++) {
                loaded &= ((ImageView) recycler.getChildAt(i).findViewById(R.id.item_image)).getDrawable() != null;
            }
            if (loaded) {
                return recycler;
            }
            // Fails the test once 10000 ms have passed without every image being set.
            assertTrue("Glide loaded no dashboard images in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
