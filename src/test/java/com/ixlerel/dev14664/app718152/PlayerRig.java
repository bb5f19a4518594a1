/*
 * Serves the player screens' tests as a JUnit rule. before() gives every media source a fixed
 * duration, queues AsyncTask work, mounts external storage, starts a loopback HTTP server, creates
 * AudioService and AudioCacheService, and routes the screens' binds to their binders; after() ends
 * the screens, services and server. Between the two, tests drive screens with open, click, choose
 * and navigate and settle them with run or idle. These hand queued service starts to service
 * instances and drain background tasks and the main looper in turn. Shared lists record the played
 * sources, the status pages served and the pending tasks.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What the screens' tests share, as a rule: the playback and cache services the players bind, a loopback server for web
 * tracks and stream status pages, the framework's part (service starts, background tasks, loopers, the navigation).
 */
final class PlayerRig extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    /** What the media player was given to play, in order. */
    final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
    /** The status pages served at /7.html, one a lookup. */
    final List<String> statusLookups = Collections.synchronizedList(new ArrayList<String>());
    /** Background tasks wait here until idle() or run() runs them. */
    final List<Runnable> tasks = Collections.synchronizedList(new ArrayList<Runnable>());
    /** /slow.mp3 sends its headers, counts requested down and sends its 3 MB once release is counted down. */
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Set in before() to the server's address with its chosen port.
     */
    String base;
    /**
     * The instances the screens' binds are routed to; run() never replaces these two.
     */
    AudioService audio;
    AudioCacheService cache;
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it.
     */
    volatile String statusPage = "";
    /** The size of every other track the server sends. */
    volatile int trackBytes = 1000;
    private final int trackMillis;
    private HttpServer server;
    /**
     * One controller per service class; run() replaces one that has stopped itself.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Every screen opened here, ended in after() unless it is already destroyed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Every track plays for trackMillis. */
    PlayerRig(int trackMillis) {
        this.trackMillis = trackMillis;
    }

    @Override
    protected void before() throws IOException {
        // Every data source the shadow player is given is recorded and lasts trackMillis, with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(trackMillis, 0);
        });
        // AsyncTask work is queued into tasks instead of running, so tests decide when it runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean status = path.equals("/7.html");
            boolean slow = path.equals("/slow.mp3");
            if (status) {
                statusLookups.add(statusPage);
            }
            // slow.mp3 sends an empty first body; any other track gets trackBytes zero bytes.
            byte[] body = status ? statusPage.getBytes("UTF-8") : new byte[slow ? 0 : trackBytes];
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            // slow.mp3 announces 3 << 20 = 3,145,728 bytes, so the client waits for more than was
            // sent.
            exchange.sendResponseHeaders(200, slow ? 3 << 20 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                // Holds the connection until release is counted down; after 10 seconds without it,
                // nothing more is written.
                if (slow) {
                    requested.countDown();
                    if (release.await(10, TimeUnit.SECONDS)) {
                        out.write(new byte[3 << 20]);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Created before any screen, so rig.audio, rig.cache and their binders exist when a screen
        // binds.
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        // The players bind these two intents; Robolectric hands them these instances' own binders.
        Intent audioBind = new Intent("com.ixlerel.dev14664.app718152.audio.action.START", null, app, AudioService.class);
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        // A bind with an intent equal to one of these receives that instance's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind, audioBind.getComponent(), audio.onBind(audioBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(cacheBind));
    }

    /** Ends the screens and services: the broadcast manager outlives the test, so none may stay registered. */
    @Override
    protected void after() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                // Pausing, stopping and destroying lets each screen unregister before the next
                // test.
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        // Lets a held slow.mp3 response finish, so the server can stop.
        release.countDown();
        server.stop(0);
        // Drops the file descriptor transform a test may have set.
        DataSource.reset();
    }

    /** The service's running instance, created as the framework does on a start. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            // Created lazily, one running instance per class, and kept until after() or until
            // run() replaces it.
            services.put(type, Robolectric.buildService(type).create());
        }
        return (T) services.get(type).get();
    }

    /** Starts the screen as Android does with the intent and runs what it starts; the rule ends it after the test. */
    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception {
        // setClass makes the intent name the screen, and setup() takes it through create, start
        // and resume.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        screens.add(screen);
        run();
        return screen;
    }

    /** Runs the main looper and the background tasks until both are idle. */
    void idle() {
        // A task may post to the main looper or queue further tasks, so both are drained in turn,
        // oldest task first, until the queue is empty.
        ShadowLooper.idleMainLooper();
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            ShadowLooper.idleMainLooper();
        }
    }

    List<Intent> run() throws Exception {
        return run(true);
    }

    /**
     * Hands each service start so far, and those they make, to the service's instance as the framework would (a new one
     * once the last has stopped itself), runs the background tasks and the main looper, and lets the IntentServices'
     * workers finish unless wait is false; gives the starts.
     */
    List<Intent> run(boolean wait) throws Exception {
        List<Intent> started = new ArrayList<>();
        while (true) {
            for (ServiceController<?> service : services.values()) {
                // Only with wait set are the IntentServices' worker loopers drained before the
                // main looper.
                if (wait && service.get() instanceof IntentService) {
                    idleWorker((IntentService) service.get());
                }
            }
            idle();
            // Each call consumes one start; the loop ends when none are queued.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return started;
            }
            started.add(intent);
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<?> last = services.get(type);
            // A service other than the two bound ones that stopped itself is destroyed, so the
            // next start gets a new instance.
            if (last != null && last.get() != audio && last.get() != cache && shadowOf(last.get()).isStoppedBySelf()) {
                services.remove(type).destroy(); // it stopped itself and nothing binds it: the framework ended it
            }
            Service service = service(type);
            if (service != cache || intent.getAction() != null) { // null: a screen's bind, which Robolectric lists among the starts
                // Handed over with no flags and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Clicks the screen's view and runs what that starts. */
    void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    /** Records the local broadcasts prefix + "broadcast." + each name, as the app's receivers hear them. */
    static List<Intent> recordBroadcasts(String prefix, String... names) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            // Each name becomes an action such as prefix + "broadcast.done", and every one is
            // added to a single filter.
            filter.addAction(prefix + "broadcast." + name);
        }
        // Intents carrying the default category match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list fills as matching local broadcasts arrive, in the order they are sent.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Waits until the IntentService's worker has handled what was handed to it. */
    static void idleWorker(IntentService service) throws Exception {
        // Reads IntentService's private looper field; idling that looper runs the intents queued
        // for the worker.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
    }

    /** Settings.System.canWrite asks this app op. */
    void writeSettings(int mode) {
        // Sets the op for this process's uid and this package, which is what the screen's check
        // reads.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Opens the navigation list from the toolbar's Up button and gives its dialog. */
    static android.support.v7.app.AlertDialog openNavigation(Activity activity) {
        // Up is delivered as a click on the home menu item, and idling lets the navigation dialog
        // show.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> entries(android.support.v7.app.AlertDialog navigation) {
        return labels(navigation.getListView());
    }

    /** Picks the entry titled title from the navigation of from and starts the screen it asks for; from stops, as on a device. */
    Activity navigate(Activity from, String title) throws Exception {
        android.support.v7.app.AlertDialog navigation = openNavigation(from);
        // indexOf gives -1 when no entry carries the title.
        int entry = entries(navigation).indexOf(title);
        navigation.getListView().performItemClick(null, entry, entry);
        Intent intent = shadowOf(from).getNextStartedActivity();
        for (ActivityController<?> screen : screens) {
            // Only the screen being left is paused and stopped; it is not destroyed, so it can be
            // resumed later.
            if (screen.get() == from) {
                screen.pause().stop();
            }
        }
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
    }

    static String title(Activity activity) {
        // Looks up the string resource named after the class's simple name plus "_activity_title".
        return activity.getString(activity.getResources().getIdentifier(
                activity.getClass().getSimpleName() + "_activity_title", "string", activity.getPackageName()));
    }

    static View row(Activity screen, int position) {
        // findViewByPosition returns null for rows that are not laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /** The text of the screen's view, null while it is hidden. */
    static String text(Activity screen, int id) {
        return shownText(screen.findViewById(id));
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A section of a track info dialog: its text, null while it is hidden. */
    static String section(Dialog dialog, int id) {
        return shownText(dialog.findViewById(id));
    }

    private static String shownText(View view) {
        // A hidden view reads as null, which is what the tests' assertNull checks rely on.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf turns each adapter item into its label.
            labels.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return labels;
    }

    /** Long-presses the row: the labels of the row menu it shows, which stays open. */
    List<String> rowMenu(Activity screen, int position) {
        row(screen, position).performLongClick();
        idle();
        // The row menu is the latest dialog shown, a framework AlertDialog rather than the support
        // one used by the navigation.
        return labels(((AlertDialog) ShadowDialog.getLatestDialog()).getListView());
    }

    /**
     * Long-presses the row and picks the item labelled label from its menu (null: none, the menu is closed); gives the labels
     * offered. The background tasks and service starts of the pick wait for idle() or run().
     */
    List<String> choose(Activity screen, int position, String label) {
        List<String> labels = rowMenu(screen, position);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        if (label == null) {
            menu.dismiss();
        } else {
            int item = labels.indexOf(label);
            // Fails with the labels on offer when the wanted label is absent.
            assertTrue(labels + " lacks " + label, item >= 0);
            menu.getListView().performItemClick(null, item, item);
            // Only the main looper is idled, so the pick's tasks and service starts stay queued.
            ShadowLooper.idleMainLooper();
        }
        return labels;
    }

    /** The same with the label's string id, 0 for none. */
    List<String> choose(Activity screen, int position, int label) {
        // The id 0 maps to null, which closes the menu without a pick.
        return choose(screen, position, label == 0 ? null : screen.getString(label));
    }
}
