/*
 * Runs the audio cache services in Robolectric against an HTTP server on the loopback address,
 * whose routes serve audio, an HTML page, a response that pauses partway through, and one that
 * fails. setUp makes AsyncTasks run inline and resets the registry entries for both cache file
 * names. It also records every local broadcast action with the package prefix removed, so tests
 * can compare short names. Tests call onStartCommand themselves, and runStartedServices builds and
 * runs each service that calls start. The latches requested and release let a test act while the
 * server holds a request; tearDown releases them so that no handler stays blocked.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The audio cache services against a loopback HTTP server, driven as the framework would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra name used here; the recorder cuts it off, so an assertion
     * reads "AudioCache.broadcast.DOWNLOADED" rather than the full name.
     */
    private static final String P = "com.ixlerel.dev14664.app718152.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String PLAYER_FILE = "Audioplayer_1588504968_44a1964cb4_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled on the server's handler threads and read on the test thread, hence the synchronized
     * wrapper.
     */
    private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Has a count of one, so the first request that reaches a route which counts it down opens the
     * latch; later requests change nothing.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * One latch shared by every paused route: once it is counted down, every later await returns
     * at once, so within a test only waits begun before the release actually wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every service built through build is kept here, so tearDown can destroy each one.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private BroadcastReceiver recorder;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; base reads the real port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", "audio/mpeg", 1000, 0);
        serve("/page", "text/html; charset=utf-8", 100, 0);
        // 600 << 10 is 614400 bytes in all; the handler sends the first 204800 (200 << 10), then
        // waits for release before sending the other 409600.
        serve("/small.mp3", "audio/mpeg", 600 << 10, 200 << 10);
        // Holds its answer until release, then fails.
        server.createContext("/failing.mp3", exchange -> {
            // Counted down as soon as the request arrives, before any answer, so downloadAndCancel
            // can cancel while this request is still open.
            requested.countDown();
            try {
                // After ten seconds without a release, await returns false; the route answers 503
                // either way.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // fails at once
            }
            // A length of -1 tells the server that the response has no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Reports external storage as mounted for the cache directory; one test later switches it
        // to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask work on the calling thread at once, so work the services hand to tasks
        // has finished before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Resets the registry entries for both file names, as the restart test does to start
        // afresh, so a map that another test loaded in this JVM is not seen here.
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService.putCache(PLAYER_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[]{"DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[]{"SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCacheUpdater.broadcast." + action);
        }
        // An intent matches only if the filter holds every category the intent carries; adding the
        // default category lets broadcasts that carry it through, and intents with no category
        // match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        };
        // The receiver is registered on the application-wide LocalBroadcastManager instance, which
        // is why tearDown must unregister it.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** The broadcast manager outlives the test, so nothing of this test may stay registered. */
    @After
    public void tearDown() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Frees any handler still waiting on release, so it does not hold a server thread for up
        // to ten seconds after the test.
        release.countDown();
        server.stop(0);
    }

    /** Serves size bytes of the type; after the first pause bytes it waits for release. */
    private void serve(String path, String type, int size, int pause) {
        server.createContext(path, exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", type);
            // Declares the full size as a fixed length, so the client sees the whole
            // Content-Length even while the body is paused.
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                // With no pause, all size bytes go out in one write; with a pause, only the first
                // pause bytes go out now.
                out.write(new byte[pause > 0 ? pause : size]);
                out.flush();
                // Signalled only after the first bytes are flushed, so a waiting test knows the
                // client already has part of the body.
                requested.countDown();
                // If release times out, the body stays short of the declared length; the
                // IOException this causes on close is caught below.
                if (pause > 0 && release.await(10, TimeUnit.SECONDS)) {
                    out.write(new byte[size - pause]);
                }
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
    }

    private <T extends Service> ServiceController<T> build(Class<T> type, Intent intent) {
        // Only create runs here; each test delivers start commands itself or through
        // runStartedServices.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        return controller;
    }

    private AudioCacheService startCache() {
        return build(AudioCacheService.class, null).get();
    }

    private void command(AudioCacheService service, String action, String uri) {
        // Flags are 0 and the start id is always 1; the uri goes in the FROM_URI extra.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
        // Drains the main looper so that work and broadcasts posted by the command are delivered
        // before the caller asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intent to the IntentService as its worker thread would. */
    private static void handle(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected on IntentService; calling it through reflection
            // dispatches to the subclass override on the caller's thread, without the service's
            // own worker.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // A failure inside the service arrives here wrapped in InvocationTargetException and
            // is rethrown unchecked, so it fails the test.
            throw new RuntimeException(e);
        }
    }

    /** Runs each service started so far, and those they start, as the framework would. */
    private List<Service> runStartedServices() throws Exception {
        List<Service> services = new ArrayList<>();
        // getNextStartedService removes the intent it returns; services started while one runs
        // join the queue and are taken in later passes, and the loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Needs explicit intents: the class comes from the intent's component name.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = build(type, intent).startCommand(0, 1);
            // The cast assumes every service started in these tests is an IntentService; any other
            // kind fails here.
            PlayerRig.idleWorker((IntentService) controller.get());
            idle();
            // Kept in start order; the restart test relies on the saver being the last service
            // run.
            services.add(controller.get());
        }
        return services;
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
        AudioCacheService service = startCache();
        String uri = base + "/song.mp3";
        command(service, "DOWNLOAD", uri);
        runStartedServices();
        File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.cacheDirectory()), file.getParentFile());
        assertEquals(1000, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isCached(uri));
        assertEquals("audio/*", acceptHeaders.get(0));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));

        // The delete has done its work, and sent its broadcast, within the command's single looper
        // drain.
        command(service, "DELETE", uri);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void anHtmlPageIsAnError() throws Exception {
        AudioCacheService service = startCache();
        String uri = base + "/page";
        // The page answers with an HTML content type, so the download must end in ERROR and leave
        // no file.
        command(service, "DOWNLOAD", uri);
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void theCacheSurvivesARestart() throws Exception {
        ServiceController<AudioCacheService> first = build(AudioCacheService.class, null);
        // The cache file is chosen before any command, so the download below is saved into it.
        first.get().switchCache(CACHE_FILE);
        String uri = base + "/song.mp3";
        command(first.get(), "DOWNLOAD", uri);
        List<Service> ran = runStartedServices();
        Service saver = ran.get(ran.size() - 1);
        assertTrue(saver instanceof AudioCacheSaver);
        // The last service the download started was the saver, running in the foreground under its
        // own notification id.
        assertEquals(R.id.audio_cache_save_notification, shadowOf(saver).getLastForegroundNotificationId());
        first.destroy();
        // A new process starts with an empty registry.
        AudioCacheService.putCache(CACHE_FILE, null);

        AudioCacheService second = startCache();
        // Switching to the same file in a fresh service loads the saved map; runStartedServices
        // runs whatever that load starts.
        second.switchCache(CACHE_FILE);
        runStartedServices();
        assertTrue(second.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(uri).state);
        assertTrue(new File(second.getItemPath(uri)).exists());
    }

    @Test
    public void mergeCacheBringsInAPlayersEntries() throws Exception {
        AudioCacheMap players = new AudioCacheMap();
        players.setPath("http://example.invalid/a.mp3", "/cache/a.mp3");
        players.setCached("http://example.invalid/a.mp3", true);
        // Writes the player's map straight into the app's files directory under the player's file
        // name.
        players.save(app, PLAYER_FILE, new CancelToken());

        AudioCacheService service = startCache();
        service.switchCache(CACHE_FILE);
        runStartedServices();
        // Merging must bring in the player's entry with its path, send LOADED and delete the
        // player's file.
        service.mergeCache(PLAYER_FILE);
        runStartedServices();
        assertTrue(service.isCached("http://example.invalid/a.mp3"));
        assertEquals("/cache/a.mp3", service.getItemPath("http://example.invalid/a.mp3"));
        assertTrue(broadcasts.contains("AudioCache.broadcast.LOADED"));
        assertFalse(app.getFileStreamPath(PLAYER_FILE).exists());
    }

    /** Downloads the track through the cache service, cancels it as a player does once the server has the request, lets the server go on. */
    private AudioCacheService downloadAndCancel(String uri) throws Exception {
        AudioCacheService service = startCache();
        // Built directly, not through runStartedServices, so the test can give it the download and
        // then the cancel with start ids of its own.
        FileDownloader downloader = build(FileDownloader.class, null).get();
        command(service, "DOWNLOAD", uri);
        // The DOWNLOAD command queued an intent for the downloader; handing it over begins the
        // HTTP request.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Blocks until the server has the request, so the cancel below happens while the transfer
        // is open.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(uri);
        // cancelDownload queued a second intent for the downloader, delivered here with start id
        // 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server go on: the failing route answers 503 and the paused route sends the rest
        // of its body.
        release.countDown();
        // After idling, the downloader's work and the broadcasts it posted have been handled.
        PlayerRig.idleWorker(downloader);
        idle();
        return service;
    }

    @Test
    public void aCancelIsReportedOnceWhenTheRequestThenFails() throws Exception {
        AudioCacheService service = downloadAndCancel(base + "/failing.mp3");
        // The broadcast list must hold the cancel and nothing else: the 503 that follows adds no
        // ERROR.
        assertEquals(Collections.singletonList("FileDownloader.broadcast.CANCELLED"), broadcasts);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(base + "/failing.mp3").state);
    }

    @Test
    public void aCancelStopsATrackSmallerThanAChunk() throws Exception {
        String uri = base + "/small.mp3";
        AudioCacheService service = downloadAndCancel(uri);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getItemPath(uri)).exists());
        // Neither the finished file nor the ".part" file may be left behind.
        assertFalse(new File(service.getItemPath(uri) + ".part").exists());
    }

    @Test
    public void onlyADownloadThatStartsShowsTheNotification() throws Exception {
        AudioCacheService service = startCache();
        String uri = base + "/song.mp3";
        command(service, "DOWNLOAD", uri);
        // The first download finishes completely, and its notification must be gone afterwards.
        runStartedServices();
        // Three requests that must not start a download: the same uri already cached, an empty
        // uri, and a new uri while storage is removed.
        command(service, "DOWNLOAD", uri);
        command(service, "DOWNLOAD", "");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        command(service, "DOWNLOAD", base + "/small.mp3");
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsSavedNext() throws Exception {
        AudioCacheService service = startCache();
        service.switchCache(CACHE_FILE);
        runStartedServices();
        service.setItemStatus("a", CacheItem.CacheState.QUEUED);
        Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED set, the change to "a" makes the service start the saver.
        service.onStartCommand(saveIfChanged, 0, 1);
        // The saver runs on the test thread and writes the map now; its SAVED reply is posted but
        // not yet delivered.
        handle(build(AudioCacheSaver.class, null).get(), shadowOf(app).getNextStartedService());
        // The map is written; its SAVED reply waits on the main thread. The clock moves on.
        Thread.sleep(5);
        // "b" changes after the map was written but before the service hears SAVED.
        service.setItemStatus("b", CacheItem.CacheState.QUEUED);
        // Delivers SAVED, which must not mark the change to "b" as saved.
        idle();
        // A second save-if-changed must still see "b" as unsaved and write it.
        service.onStartCommand(saveIfChanged, 0, 2);
        runStartedServices();

        AudioCacheMap saved = new AudioCacheMap();
        saved.verify(app, CACHE_FILE, new CancelToken());
        assertEquals(CacheItem.CacheState.QUEUED, saved.getStatus("b"));
    }

    /** Runs the updater's request on a worker thread that waits in its read of the map until the test writes it. */
    @Test
    public void aCancelWhileTheUpdaterReadsTheMapIsReportedAndNothingIsSaved() throws Exception {
        // mkfifo makes a named pipe: opening it blocks until both a reader and a writer have it
        // open, so the worker stops inside its read of the map.
        File map = app.getFileStreamPath("pipe.dat");
        map.getParentFile().mkdirs();
        // Needs a mkfifo command on the host; a nonzero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", map.getPath()).start().waitFor());
        ServiceController<AudioCacheUpdater> updater = build(AudioCacheUpdater.class, null);
        Intent request = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "pipe.dat")
                .putExtra(P + "extra.KEY", "a").putExtra(P + "extra.PATH", "/x/a.mp3");
        // The request runs on a thread of its own, which blocks on the pipe, so the test thread
        // stays free to cancel.
        Thread worker = new Thread(() -> handle(updater.get(), request));
        worker.start();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(map))) {
            // Opened once the worker reads: the cancel stops the service, which the framework then ends.
            updater.get().onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
            updater.destroy();
            // Gives the blocked read four bytes to return, so the worker can finish after the
            // cancel.
            out.writeInt(0);
        }
        // Waits at most ten seconds for the worker, then delivers the broadcasts it posted.
        worker.join(10000);
        idle();
        // Only CANCELLED was sent: no SAVED and no ERROR.
        assertEquals(Collections.singletonList("AudioCacheUpdater.broadcast.CANCELLED"), broadcasts);
        assertEquals(0, map.length());
    }

    @Test
    public void requestsWithNoExtrasAreAnswered() throws Exception {
        FileDownloader downloader = build(FileDownloader.class, null).get();
        // A CANCEL with no uri extra is still answered with CANCELLED.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        // An intent with no action and no extras is answered with ERROR.
        downloader.onStartCommand(new Intent(app, FileDownloader.class), 0, 2);
        PlayerRig.idleWorker(downloader);
        // SET_DOWNLOADED with no file name, key or path is answered with ERROR; all three answers
        // arrive in this order.
        handle(build(AudioCacheUpdater.class, null).get(), new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED"));
        idle();
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "AudioCacheUpdater.broadcast.ERROR"), broadcasts);
    }

    @Test
    public void theMapFileRoundTrips() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("a", "/x/a.mp3");
        map.setCached("a", true);
        map.setProgressAndStatus("a", 42, CacheItem.CacheState.DOWNLOADED);
        // "b" gets only a status, never a path.
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        map.save(app, "map.dat", new CancelToken());
        CancelToken cancelled = new CancelToken();
        cancelled.cancel();
        // Saving an empty map with a token that is already cancelled must leave the file from the
        // first save unchanged.
        new AudioCacheMap().save(app, "map.dat", cancelled);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.verify(app, "map.dat", new CancelToken());
        CacheItem a = loaded.getItem("a");
        // Checks key, path, cached flag, progress and state in one comparison of their
        // concatenation.
        assertEquals("a/x/a.mp3true42DOWNLOADED", a.cacheKey + a.filePath + a.cached + a.progress + a.state);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("b"));
        // An entry that only had a status set reads back an empty path.
        assertEquals("", loaded.getPath("b"));
        try {
            // A missing file throws FileNotFoundException rather than another IOException.
            loaded.verify(app, "missing.dat", new CancelToken());
            fail();
        } catch (FileNotFoundException expected) {
            // a missing file is told apart from a broken one
        }
    }

    @Test
    public void theDownloaderRejectsAnUnacceptableTypeAndStopsOnAbort() throws Exception {
        File dest = new File(app.getFilesDir(), "out.mp3");
        List<Long> progress = new ArrayList<>();
        ChunkedDownloader.ProgressCallback abortAtOnce = new ChunkedDownloader.ProgressCallback() {
            @Override
            public boolean onProgress(long bytes) {
                progress.add(bytes);
                // Returning true here stops the download after the first progress report.
                return true;
            }

            @Override
            public boolean isAborted() {
                return false;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                // Recorded in the same list as progress, so the first entry is the total the
                // server declared.
                progress.add(totalBytes);
            }

            @Override
            public int getChunkSize() {
                return 100;
            }
        };
        try {
            // text/html is in the rejected list passed as the fourth argument, so the download
            // throws before any progress, and the message names the type.
            ChunkedDownloader.download(base + "/page", dest, "audio/*", Collections.singletonList("text/html"), abortAtOnce);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("text/html"));
        }
        // With no accept type and no rejected list, the song downloads until the first progress
        // call stops it.
        ChunkedDownloader.download(base + "/song.mp3", dest, null, null, abortAtOnce);
        // Two entries: the total of 1000 from setTotalBytes, then the one progress report before
        // the abort.
        assertEquals(2, progress.size());
        assertEquals(1000L, (long) progress.get(0));
        // The abort must leave neither the target file nor its ".part" file.
        assertFalse(dest.exists());
        assertFalse(new File(dest.getPath() + ".part").exists());
    }
}
