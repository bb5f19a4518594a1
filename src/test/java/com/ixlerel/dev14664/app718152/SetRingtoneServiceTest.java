/*
 * Drives SetRingtoneService by building it with Robolectric and calling onHandleIntent on the test
 * thread, then recording every local broadcast it answers. The @Before method registers one
 * receiver for both answer actions. answers therefore keeps growing across calls within a test,
 * and entry i is the answer to the i-th call. The first test feeds a web track found in
 * AudioCacheService's cache and checks, for each sound type, the MediaStore row, the bytes written
 * and the new default. The second checks that a missing asset or file answers ERROR and sets no
 * default.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extra keys and answer actions are this prefix plus a suffix, written out here as plain
     * strings.
     */
    private static final String P = "com.ixlerel.dev14664.app718152.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listenAsThePlayersDo() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent with no categories matches this filter either way, and one carrying the
        // default category matches only because the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the players do and returns the broadcasts it answered so far. */
    private List<String> setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // create() sets the service up, and calling onHandleIntent directly runs the whole job
        // synchronously before this line returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it is what moves the
        // answer into the answers list before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void eachTypeBecomesTheDefaultWithTheCopiedTrack() throws Exception {
        // The four bytes are checked later against what each MediaStore row receives. Matching
        // them shows the service copied the cached file instead of fetching the uri.
        byte[] track = {1, 2, 3, 4};
        File file = new File(context.getCacheDir(), "download.tmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(track);
        }
        AudioItem item = new AudioItem();
        item.trackType = AudioItem.TrackType.URL;
        item.uri = "http://127.0.0.1:1/tone.mp3";
        item.title = "Tone";
        // A web track in the audio cache, as the players send it.
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(item.uri, file.getAbsolutePath());
        cache.setCached(item.uri, true);
        // putCache is static, so this cache is visible to the service under that name until it is
        // reset at the end.
        AudioCacheService.putCache("audio_cache.dat", cache);
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // These three arrays are parallel: index i holds the ringtone type, the MediaStore flag
        // that must be true for it and the directory it must be filed under.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // MediaStore's rows get ids 1, 2, 3; each row's file is written through its uri.
            Uri row = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "" + (i + 1));
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // Everything the service writes to this row's uri lands in the written buffer.
            resolver.registerOutputStream(row, written);

            // get(i) is used because answers accumulates; it picks the answer to this loop pass's
            // call.
            assertEquals(P + "RINGTONE_SET", setSound(item, "", types[i]).get(i));
            assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            assertArrayEquals(track, written.toByteArray());
            // The service makes one insert per call, so the i-th insert statement belongs to this
            // type.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals("Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals(dirs[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            for (int j = 0; j < flags.length; j++) {
                // Only the matching flag is true. For i = 1 (notification), IS_NOTIFICATION is
                // true while IS_RINGTONE and IS_ALARM are false.
                assertEquals(i == j, values.getAsBoolean(flags[j]));
            }
        }
        // Resets the static cache entry so that later tests do not find this track cached.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void aMissingTrackSetsNothingAndAnswersError() {
        AudioItem asset = new AudioItem();
        asset.trackType = AudioItem.TrackType.ASSET;
        asset.uri = "missing.mp3";
        AudioItem file = new AudioItem();
        file.trackType = AudioItem.TrackType.URL;
        file.uri = new File(context.getCacheDir(), "missing.mp3").getAbsolutePath();

        // This answer is not read here; it is the first entry in answers, checked two lines below.
        setSound(asset, "Audioplayer_1588506067_21b574e14a", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "ERROR", setSound(file, "", RingtoneManager.TYPE_NOTIFICATION).get(1));
        assertEquals(P + "ERROR", answers.get(0));
        // Neither failed call set the notification default, so it stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
