/*
 * Runs SetRingtoneService's onHandleIntent with a test ContentProvider registered under the
 * MediaStore authority and external storage set to mounted. A local receiver records the service's
 * RINGTONE_SET and ERROR broadcasts by their short names. setAsSound builds the service with the
 * item, folder and sound type as extras, handles the intent, destroys the service, and idles the
 * main looper so toasts and broadcasts arrive before the checks. One test checks the copied file,
 * the MediaStore row and the default notification URI. The other checks the errors for a live
 * stream and a missing asset.
 */
package com.prilezo.spanish.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The asset folder the service reads the track from. The copied file keeps only the file name.
     */
    private static final String FOLDER = "Audio66752/playlist_483020_492409_66752";

    /** The MediaStore as a device has it: it keeps the rows entered and serves audio types. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each insert appends a row here, and a row's position plus one is its id.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Queries return no cursor, and delete and update change nothing; only insert keeps data.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1, so the first insert returns the uri with 1 appended, which the
            // notification test expects.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    private Application app;
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores only the suffix after the service prefix, so the list prints as
            // [RINGTONE_SET] or [ERROR, ERROR].
            broadcasts.add(intent.getAction().replace("com.prilezo.spanish.audio.SetRingtoneService.", ""));
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted state is set so that the external storage directories count as available to the
        // service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.prilezo.spanish.audio.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.prilezo.spanish.audio.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application's LocalBroadcastManager and removed in tearDown, so the
        // receiver does not outlive the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.prilezo.spanish.audio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.prilezo.spanish.audio.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.prilezo.spanish.audio.SetRingtoneService.RINGTONE_TYPE", type);
        ServiceController<SetRingtoneService> controller = Robolectric.buildService(SetRingtoneService.class, intent);
        // onHandleIntent is called directly on the created service, on the test thread, so all the
        // work is done when it returns.
        controller.create().get().onHandleIntent(intent);
        controller.destroy();
        // Toasts and local broadcasts posted by the service are delivered only once the main
        // looper idles.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void copiesTheAssetEntersItAndSetsItAsTheNotificationSound() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the service's inserts to this provider,
        // whose rows the test then reads.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        setAsSound(new AudioItem("lesson_01_greetings.mp3", "Lesson 1: Greetings", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("Lesson 1: Greetings is set", ShadowToast.getTextOfLatestToast());
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        // For TYPE_NOTIFICATION, the copy is expected in the public Notifications directory under
        // the asset's file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "lesson_01_greetings.mp3");
        try (InputStream in = app.getAssets().open(FOLDER + "/lesson_01_greetings.mp3")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(Boolean.FALSE, row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // RingtoneManager must hold row id 1, appended to the content URI for the copy's path, as
        // the notification sound. The ringtone type stays unset.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamOrAMissingFileIsAnError() {
        setAsSound(new AudioItem("http://127.0.0.1:9/live", "Radio", "", AudioItem.TrackType.LIVE),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals("Only a track of the app can be set as a sound", ShadowToast.getTextOfLatestToast());
        // An ASSET name with no file in the folder fails the copy. No file is left in the Alarms
        // directory and no alarm URI is set.
        setAsSound(new AudioItem("gone.mp3", "Gone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals("Unable to set the sound", ShadowToast.getTextOfLatestToast());
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "gone.mp3").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
