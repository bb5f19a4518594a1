/*
 * The test class is itself the listener for DownloadManager, which reads a stream's status, and
 * for the two tag-reading tasks. Each callback stores its argument in outcome, and outcome() idles
 * the main looper before reading it so that posted results have arrived. A local HttpServer on a
 * free port serves statusPage at /7.html, the only path it answers. The stream URL points
 * elsewhere on the same host and port, so a parsed status shows the lookup fetched /7.html there.
 * The tag tests need no server: ShadowMediaMetadataRetriever supplies tags or an exception for a
 * given data source.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest implements DownloadManager.DownloadListener, TrackInfoListener {

    private HttpServer server;
    private String statusPage;
    private Object outcome;

    @Before
    public void setUp() throws Exception {
        // Lookups run on the test thread; their outcome waits on the main looper until it idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which streamUrl reads back later.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // statusPage is read when the request arrives, so each test sets it before calling
            // execute.
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Override
    public void onDownloadResult(DownloadResult result) {
        // Each callback overwrites outcome, so only the most recent result is seen.
        outcome = result;
    }

    @Override
    public void onDownloadError(String url, int code) {
        outcome = url + " " + code;
    }

    @Override
    public void onTrackInfoReceived(TrackInfo trackInfo) {
        outcome = trackInfo;
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private Object outcome() {
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    @Test
    public void streamStatusLineIsParsed() {
        // The fields map in order to current listeners, status, peak, max, unique and bitrate.
        // Everything after the sixth comma is the song title, so its own comma stays and "&amp;"
        // comes back as "&".
        statusPage = "<html><body>12,1,20,100,8,128,Band &amp; Co, Song</body></html>";
        new DownloadManager(this).execute(streamUrl());
        DownloadResult result = (DownloadResult) outcome();
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(20, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(8, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band & Co, Song", result.getSongTitle());
    }

    @Test
    public void streamFailuresReportTheStreamUrlWithACode() {
        statusPage = "<html><body><h1>Server administration</h1></body></html>";
        String url = streamUrl();
        new DownloadManager(this).execute(url);
        // A page without the comma line reports -3 together with the URL that was passed to
        // execute.
        assertEquals(url + " -3", outcome());
        server.stop(0);
        new DownloadManager(this).execute(url);
        // Once the server is stopped, nothing answers and the code is -1.
        assertEquals(url + " -1", outcome());
    }

    @Test
    public void cancelledLookupReportsNothing() {
        statusPage = "1,1,1,1,1,1,Song";
        DownloadManager task = new DownloadManager(this);
        task.execute(streamUrl());
        // The inline executor has already finished the work by this point. Cancelling before the
        // looper idles keeps the result from reaching the listener.
        task.cancel(true);
        assertNull(outcome());
    }

    @Test
    public void fileTagsAreRead() {
        String url = "http://127.0.0.1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AudioMetadataTask(this).execute(new String[] {url});
        TrackInfo info = (TrackInfo) outcome();
        // Album and genre had no metadata and come back empty, which leaves the double space and
        // the trailing space.
        assertEquals("Title Artist  1999 ", info.title + " " + info.artist + " " + info.album + " " + info.year + " " + info.genre);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The shadow matches on the data source, so it is built from the same descriptor, offset 0
        // and length 10 that the task receives.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        new AssetMetadataTask(this).execute(new AssetFileDescriptor[] {asset});
        TrackInfo info = (TrackInfo) outcome();
        assertEquals("Album Jazz", info.album + " " + info.genre);
        file.delete();
    }

    @Test
    public void unreadableFileGivesBlankTags() {
        String url = "http://127.0.0.1/broken.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        // The exception registered for this URL takes effect even though a title was added.
        // Concatenating every field gives "", so all five are empty strings rather than null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        new AudioMetadataTask(this).execute(new String[] {url});
        TrackInfo info = (TrackInfo) outcome();
        assertEquals("", info.title + info.artist + info.album + info.year + info.genre);
    }
}
