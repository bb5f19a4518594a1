/*
 * Runs as an AsyncTask. doInBackground resolves the status page against the stream URL, reads at
 * most MAX_PAGE_CHARS of it, strips the HTML and parses the remaining text. onPostExecute then
 * calls exactly one listener method on the main thread. The stream URL and the error code are kept
 * in fields between those two steps, so one instance serves one lookup.
 */
package com.ixlerel.dev14664.app718152;

import android.text.Html;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's server status page (the SHOUTcast /7.html line on the stream's host and
 * port) off the main thread, and reports it as a DownloadResult or an error code.
 * (Not android.app.DownloadManager.)
 */
public class DownloadManager extends BackgroundTask<String, DownloadResult> {

    /** Gets a status lookup's outcome on the main thread: a result or an error, never both. */
    public interface DownloadListener {
        void onDownloadResult(DownloadResult result);

        /** url is the stream url the lookup was given; code is ERROR_UNREACHABLE or ERROR_BAD_ANSWER. */
        void onDownloadError(String url, int code);
    }

    /** The status page could not be fetched. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The answer is no status line, e.g. an HTML page or the stream itself. */
    public static final int ERROR_BAD_ANSWER = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    // A status line is short; a server that answers with its stream is not read any further.
    private static final int MAX_PAGE_CHARS = 4096;

    private final DownloadListener listener;
    private String url;
    private int error;

    public DownloadManager(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // The absolute path "/7.html" replaces the stream URL's path but keeps its scheme,
            // host and port. A malformed stream URL throws MalformedURLException, an IOException,
            // so it also counts as unreachable.
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
        // Html.fromHtml turns the page's tags and entities into text, so a status line wrapped in
        // html and body tags reduces to the bare line before parsing.
        DownloadResult result = parse(Html.fromHtml(page).toString().trim());
        if (result == null) {
            error = ERROR_BAD_ANSWER;
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null) {
            listener.onDownloadResult(result);
        } else {
            // url is the stream URL given to execute, not the /7.html address. error holds the
            // code set in doInBackground, because a null result only comes from one of its two
            // error branches.
            listener.onDownloadError(url, error);
        }
    }

    private static String fetch(URL statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // The server sends its status page to a browser only; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] page = new char[MAX_PAGE_CHARS];
            int length = 0;
            int count;
            // A body shorter than MAX_PAGE_CHARS is returned whole; a longer one is cut at exactly
            // that many characters.
            while (length < page.length && (count = reader.read(page, length, page.length - length)) > 0) {
                length += count;
            }
            return new String(page, 0, length);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song title"; null for anything else. The song
     * title is the rest of the line, commas and all.
     */
    private static DownloadResult parse(String line) {
        // A limit of 7 keeps commas in the title together: "12,1,40,100,30,128,Artist - Song,
        // Live" yields bitrate 128 and the title "Artist - Song, Live". A page with fewer than six
        // commas returns null.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            // A single non-integer among the first six fields, such as an empty one, rejects the
            // whole line.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
