/*
 * Streams one HTTP response body into a sibling file named after the destination plus ".part",
 * reporting through ProgressCallback. The temp file is moved onto the destination only after the
 * body has been read to its end. The status is checked first, then the Content-Type, before
 * anything is written. Any failure or abort leaves no partial file, because the outer finally
 * deletes the temp file whenever done was not reached.
 */
package com.ixlerel.dev14664.app718152;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP into a temp file beside the destination, which is renamed into place
 * once the whole body is in; the callback hears of the progress and may abort.
 */
public final class ChunkedDownloader {

    private static final int TIMEOUT_MILLIS = 30000;

    public interface ProgressCallback {
        /** Called every getChunkSize() bytes; true aborts the download. */
        boolean onProgress(long bytes);

        /** Asked after every buffer read; true aborts the download. */
        boolean isAborted();

        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    private ChunkedDownloader() {
    }

    /**
     * Throws an IOException for a failed request or a Content-Type in unacceptableMimeTypes; an
     * abort returns with nothing written to dest.
     */
    public static void download(String url, File dest, String accept, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The temp file sits in the same folder as dest, so renameTo moves it within one
        // directory; for example, song.mp3 is written as song.mp3.part.
        File temp = new File(dest.getPath() + ".part");
        boolean done = false;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 fails; for example, 304 / 100 is 3 and 404 / 100 is 4.
            if (code / 100 != 2) {
                throw new IOException(url + ": HTTP " + code);
            }
            String type = connection.getContentType();
            // Parameters are dropped and the case is folded before the lookup, so "Text/HTML;
            // charset=UTF-8" is checked as "text/html". A missing header is checked as the empty
            // string.
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mime)) {
                throw new IOException(url + ": unacceptable content type " + mime);
            }
            // getContentLength gives -1 when the length is unknown, and max turns that into 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File parent = dest.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // next is the byte count at which the next report is due. With a chunk size of
                // 65536 and 8192-byte reads, the first report comes at 65536 bytes, and next then
                // becomes 131072.
                long next = callback.getChunkSize();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so an abort drops the buffer just read; returning
                    // skips the rename and leaves done false.
                    if (callback.isAborted()) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= next) {
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                        next = bytes + callback.getChunkSize();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // File.renameTo reports failure by returning false, not by throwing, so the result
            // must be checked here.
            if (!temp.renameTo(dest)) {
                throw new IOException("Unable to rename " + temp + " to " + dest);
            }
            done = true;
        } finally {
            connection.disconnect();
            if (!done) {
                temp.delete();
            }
        }
    }
}
