/*
 * Runs each request on the IntentService worker thread: it reads the track, folder and sound type
 * from the intent, copies the track into the shared folder for that type through store, makes the
 * resulting MediaStore uri the default for the type, and broadcasts the outcome locally. The reply
 * always carries the request's extras, so a receiver can tell which track it concerns. Its action
 * starts as ERROR and is only switched to RINGTONE_SET once both storing and setting the default
 * succeed.
 */
package com.ixlerel.dev14664.app718152;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset of its playlist's folder, a track in the audio cache, or a local file) to shared
 * storage, registers it in MediaStore and makes it the default ringtone, notification or alarm sound; answers
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev14664.app718152.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_TYPE";

    public static final String ACTION_RINGTONE_SET = "com.ixlerel.dev14664.app718152.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.ixlerel.dev14664.app718152.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Without a type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Built as the error reply first, so every failure below falls through to sending it
        // unchanged.
        Intent broadcast = new Intent(ACTION_ERROR);
        try {
            Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast.setAction(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // A missing track, no shared storage, or no write-settings access.
            Log.e(TAG, "Unable to set the sound", e);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the original extras, including the AudioItem, into the reply.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the shared Ringtones, Notifications or Alarms folder and returns its
     * MediaStore uri. From API 29 MediaStore creates the file; before that it is written directly.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Null when the track is not in the audio cache; a cached copy is read in preference to
        // the file the uri names.
        File cached = AudioService.cachedFile(item.uri);
        // Assets are opened relative to the folder when one is given: folder "songs" and uri
        // "a.mp3" open asset "songs/a.mp3".
        InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new FileInputStream(cached != null ? cached : new File(Uri.parse(item.uri).getPath()));
        try {
            // The uri's last path segment names the stored file and is the fallback title.
            String name = new File(item.uri).getName();
            // Alarm and notification types get their own folder; any other type value goes to
            // Ringtones.
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
            // Null when MimeTypeMap does not know the extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            // MediaStore creates the file under RELATIVE_PATH and hands back a stream to fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // Removes the half-written row so a failed copy leaves no entry behind.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            // On older releases the file is written straight into the public folder, replacing one
            // of the same name.
            File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A track set before keeps one row.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            return resolver.insert(table, values);
        } finally {
            // Closing the input here covers every return and throw above; copy closes the output
            // itself.
            in.close();
        }
    }

    /**
     * Copies until read returns a non-positive count and always closes out, even on failure; in is
     * left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
