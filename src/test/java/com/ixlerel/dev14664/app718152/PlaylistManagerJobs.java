/*
 * Drives one player's playlist manager, an IntentService, through SAVE, LOAD, EXPAND and CANCEL
 * intents named with the given prefix, calling onHandleIntent directly on the test thread or a
 * worker thread instead of through the service's own queue. A local HttpServer on a free port
 * serves one RSS feed under /feed and holds a request ending in /slow until released, so a CANCEL
 * can arrive mid-expansion. The expansion's track arrays come from a Resources subclass keyed by
 * small fake ids. After each job the main looper is idled, the recorded broadcasts are rendered as
 * NAME STATUS and cleared, and the status the manager stored is read through functions the caller
 * passes to run. Both latches are single-use and run stops the server, so an instance serves one
 * run.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: runs one playlist manager's jobs through its own intents, as its player sends them,
 * with a podcast feed served on 127.0.0.1, and checks the broadcasts and the stored status.
 */
class PlaylistManagerJobs {
    /**
     * Fake array ids answered by the Resources subclass; any other id falls through to the real
     * resources.
     */
    static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4, BAD_FILES = 5, SLOW_FILES = 6, NO_FEED_TYPES = 7;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;
    /**
     * Prefix for every extra key, both those put on outgoing intents and the STATUS read back from
     * broadcasts.
     */
    private static final String EXTRA = "com.ixlerel.dev14664.app718152.PlaylistManager.extra.";
    /**
     * A channel with title, link, description, author and image, and two items with mp3
     * enclosures, the second without a description; expansion must turn these into two URL tracks.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Show</title><link>http://127.0.0.1/show</link><description>About</description><itunes:author>Ann</itunes:author>"
            + "<image><url>http://127.0.0.1/show.png</url><link>http://127.0.0.1/image</link></image>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final Context app = RuntimeEnvironment.getApplication();
    private final String prefix;
    private final List<Intent> received;
    /**
     * requested opens when the slow request reaches the server; released lets that request's
     * handler answer.
     */
    private final CountDownLatch requested = new CountDownLatch(1), released = new CountDownLatch(1);
    private final HttpServer server;
    final String feedUrl;

    PlaylistManagerJobs(String prefix) throws Exception {
        this.prefix = prefix;
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/slow")) {
                requested.countDown();
                try {
                    // Waits at most ten seconds; on timeout or interrupt it still serves the feed,
                    // so the handler cannot hang the server.
                    released.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = FEED.getBytes("UTF-8");
            // The body length is known, so it is sent as a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built from the port actually bound, which is only known after start.
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        // Recording starts here, before any job, so the first SAVE's broadcast is caught.
        received = PlayerRig.recordBroadcasts(prefix, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    /** The player's four track arrays under small ids: an asset track and the podcast feed. */
    Resources resources(Resources base) {
        return resources(base, feedUrl);
    }

    static Resources resources(Resources base, String feedUrl) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                switch (id) {
                    case FILES: return new String[] {"a.mp3", feedUrl};
                    case TITLES: return new String[] {"A", "Feed"};
                    case DESCRIPTIONS: return new String[] {"Asset", ""};
                    case TYPES: return new String[] {"asset", "podcast"};
                    // Replacing /feed with /missing gives a path no context handles, so the server
                    // answers 404 and the expansion fails.
                    case BAD_FILES: return new String[] {"a.mp3", feedUrl.replace("/feed", "/missing")};
                    // /feed/slow still falls under the /feed context, but its handler waits on the
                    // latch.
                    case SLOW_FILES: return new String[] {"a.mp3", feedUrl + "/slow"};
                    case NO_FEED_TYPES: return new String[] {"asset", "stream"};
                    default: return super.getStringArray(id);
                }
            }
        };
    }

    /** Hands the intent to the manager as its worker thread would; returns the broadcasts as "NAME STATUS". */
    private List<String> send(IntentService manager, String action, Object... extras) throws Exception {
        handle(manager, action, extras);
        return broadcasts();
    }

    private void handle(IntentService manager, String action, Object... extras) throws Exception {
        // Extras come as key, value pairs; an odd count throws, and a value that is not a String,
        // Long or Integer is cast to Boolean, so any other type throws ClassCastException.
        Intent intent = new Intent(prefix + "action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof String) intent.putExtra(key, (String) value);
            else if (value instanceof Long) intent.putExtra(key, (long) (Long) value);
            else if (value instanceof Integer) intent.putExtra(key, (int) (Integer) value);
            else intent.putExtra(key, (boolean) (Boolean) value);
        }
        // onHandleIntent is declared on IntentService, so the lookup finds it there and invoke
        // dispatches to the manager's override, running the job synchronously on the calling
        // thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
    }

    private List<String> broadcasts() {
        // Local broadcasts are posted to the main looper, so idling it delivers them to the
        // recorder first.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips prefix plus broadcast., giving for example PLAYLIST_NOT_LOADED STALE, or the
            // bare name when there is no STATUS extra.
            names.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
        }
        // Clearing makes each call report only the broadcasts since the one before.
        received.clear();
        return names;
    }

    /**
     * The files array id varies; titles, descriptions and types stay fixed, and
     * SAVE_AFTER_EXPANDING true is why a good expansion also broadcasts PLAYLIST_SAVED.
     */
    private static Object[] expansion(int files) {
        return new Object[] {"FILES_RES_ID", files, "TITLES_RES_ID", TITLES, "DESCRIPTIONS_RES_ID", DESCRIPTIONS,
                "TRACK_TYPES_RES_ID", TYPES, "FILENAME", "list.json", "SAVE_AFTER_EXPANDING", true};
    }

    /**
     * Rewrites only the timestamp field of the saved list.json to make it look older or newer; the
     * file must already exist.
     */
    private void stamp(long timestamp) throws Exception {
        File file = new File(app.getFilesDir(), "list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).put("timestamp", timestamp);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) uris.add(playlist.getItem(i).uri);
        return uris;
    }

    private static List<String> list(String... names) {
        return Arrays.asList(names);
    }

    void run(Supplier<IntentService> newManager, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
             Function<ContextWrapper, PlaylistManagerStatus> readStatus, Predicate<ContextWrapper> isLoadingOrExpanding) throws Exception {
        ContextWrapper context = (ContextWrapper) app;
        ServiceController<AudioService> audio = null;
        try {
            // create runs onCreate only; jobs are handed in through handle, not through
            // onStartCommand.
            IntentService manager = ServiceController.of(newManager.get(), null).create().get();
            Playlist saved = new Playlist.PlaylistBuilder("Player/playlist_9", "List").addTracks(new String[] {"a.mp3", "http://127.0.0.1/b.mp3"},
                    new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"asset", "url"}).build();
            setPlaylist.accept(saved);
            assertEquals(list("PLAYLIST_SAVED"), send(manager, "SAVE", "FILENAME", "list.json"));
            assertEquals(PlaylistManagerStatus.SAVED, readStatus.apply(context));
            // Clearing the playlist first shows that the URIs checked next come from the file.
            setPlaylist.accept(null);
            assertEquals(list("PLAYLIST_LOADED"), send(manager, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", DAY));
            assertEquals(uris(saved), uris(getPlaylist.get()));
            assertEquals(PlaylistManagerStatus.FRESH, readStatus.apply(context));

            // Two days old against a one-day maximum is stale, so nothing loads.
            stamp(System.currentTimeMillis() - 2 * DAY);
            assertEquals(list("PLAYLIST_NOT_LOADED STALE"), send(manager, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", DAY));
            assertEquals(PlaylistManagerStatus.STALE, readStatus.apply(context));
            // A maximum age of 0 loads the file however old it is.
            assertEquals(list("PLAYLIST_LOADED"), send(manager, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 0L));
            // A timestamp a day in the future is also rejected as stale.
            stamp(System.currentTimeMillis() + DAY);
            assertEquals(list("PLAYLIST_NOT_LOADED STALE"), send(manager, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", DAY));
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "list.json"))) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            assertEquals(list("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(manager, "LOAD", "FILENAME", "list.json"));
            assertEquals(PlaylistManagerStatus.ERROR_LOADING, readStatus.apply(context));
            // A missing file gives NOT_FOUND, while an empty file name gives an ERROR broadcast
            // instead of PLAYLIST_NOT_LOADED.
            assertEquals(list("PLAYLIST_NOT_LOADED NOT_FOUND"), send(manager, "LOAD", "FILENAME", "missing.json"));
            assertEquals(list("ERROR ERROR_LOADING"), send(manager, "LOAD", "FILENAME", ""));

            // An empty AUTOMATIC playlist with the saved list's id stands in for the list that
            // EXPAND fills.
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
            template.playlistId = "Player/playlist_9";
            template.source = Playlist.PlaylistSource.AUTOMATIC;
            setPlaylist.accept(template.build());
            // The playback service waits for this list, as after a PLAY from a row of it.
            audio = ServiceController.of(new AudioService(), null).create();
            // The playback service is started for this playlist id before the expansion, so it
            // waits for the expanded list.
            audio.get().onStartCommand(new Intent(audio.get().getPlayAction()).putExtra("com.ixlerel.dev14664.app718152.extra.PLAYLIST_ID", "Player/playlist_9"), 0, 1);
            assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(manager, "EXPAND", expansion(FILES)));
            Playlist expanded = getPlaylist.get();
            assertEquals("the waiting service takes the expanded list", uris(expanded), uris(audio.get().getPlaylist()));
            // The podcast entry is replaced in place by the feed's two enclosure URLs, and the
            // asset track stays first.
            assertEquals(list("a.mp3", "http://127.0.0.1/1.mp3", "http://127.0.0.1/2.mp3"), uris(expanded));
            assertEquals(AudioItem.TrackType.URL, expanded.getItem(1).trackType);
            assertEquals("One", expanded.getItem(1).title);
            // The channel's author, description, image URL and link are copied onto the playlist;
            // the asset folder is expected to be the id's part before the slash.
            assertEquals("Player/playlist_9 Player Ann About http://127.0.0.1/show.png http://127.0.0.1/show", expanded.playlistId + " "
                    + expanded.assetFolder + " " + expanded.author + " " + expanded.description + " " + expanded.imageUrl + " " + expanded.link);
            assertEquals(PlaylistManagerStatus.SAVED, readStatus.apply(context));
            // The feed URL answers 404 here, which gives ERROR_EXPANDING and stores that status.
            assertEquals(list("ERROR ERROR_EXPANDING"), send(manager, "EXPAND", expansion(BAD_FILES)));
            assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, readStatus.apply(context));

            // A new instance, so the cancellation is checked on a manager that has no earlier
            // jobs.
            IntentService second = ServiceController.of(newManager.get(), null).create().get();
            Thread worker = new Thread(() -> {
                try {
                    handle(second, "EXPAND", expansion(SLOW_FILES));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            // Once the server holds the slow request, the expansion is known to be in progress.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            assertTrue(isLoadingOrExpanding.test(context));
            // The CANCEL enters through onStartCommand on the test thread while the worker is
            // still inside onHandleIntent on the same instance.
            second.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
            // Released only after the CANCEL, so the manager sees it when the feed returns.
            released.countDown();
            worker.join(10000);
            // Only one ERROR CANCELLED_EXPANDING arrives, with no PLAYLIST_EXPANDED or
            // PLAYLIST_SAVED.
            assertEquals(list("ERROR CANCELLED_EXPANDING"), broadcasts());
            assertFalse(isLoadingOrExpanding.test(context));
            // An EXPAND that comes after the CANCEL is cancelled before it begins: one ERROR.
            assertEquals(list("ERROR CANCELLED_EXPANDING"), send(second, "EXPAND", expansion(FILES)));
            assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, readStatus.apply(context));
        } finally {
            // Runs on failure too: destroys the audio service if it was created, opens the latch
            // so a held handler returns, and stops the server at once.
            if (audio != null) {
                audio.destroy();
            }
            released.countDown();
            server.stop(0);
        }
    }
}
