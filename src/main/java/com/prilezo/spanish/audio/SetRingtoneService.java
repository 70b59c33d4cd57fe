/*
 * Runs each intent on the IntentService's worker thread, one at a time. onHandleIntent reads the
 * track, its assets folder and the sound type from the extras, checks them, copies the asset
 * through copyAsset, enters the copy into the MediaStore and sets it as the default sound. Every
 * path, failures included, ends in a single call to finish, which broadcasts the outcome and posts
 * a toast. finish uses mainHandler, which onCreate sets before any intent is handled.
 */
package com.prilezo.spanish.audio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an asset track the phone's ringtone, notification sound or alarm sound. The track is
 * copied to the public Ringtones, Notifications or Alarms folder, entered into the MediaStore and
 * set as the default for its type. The outcome is shown as a toast and broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras that callers put on the start intent: the track, its assets folder and a
     * RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.prilezo.spanish.audio.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.prilezo.spanish.audio.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.prilezo.spanish.audio.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.prilezo.spanish.audio.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.prilezo.spanish.audio.SetRingtoneService.ERROR";

    private Handler mainHandler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, and there is nothing to do with one.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone, and any type other than notification or alarm
        // copies the file into the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Only a file in the app's assets can be copied; a live stream or URL track has none.
        if (item == null || item.uri == null || !item.isAsset()) {
            finish(false, getString(R.string.set_ringtone_error_not_a_file));
            return;
        }
        // The public folders are writable only while external storage is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            finish(false, getString(R.string.set_ringtone_failed));
            return;
        }
        String assetPath = item.uri;
        // Example: folder "lessons" with uri "a/b.mp3" reads the asset "lessons/a/b.mp3", while
        // the copy below is named just "b.mp3".
        if (folder != null && folder.length() > 0) {
            assetPath = folder + "/" + item.uri;
        }
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Only the file name is kept, so tracks with the same name from different folders
        // overwrite each other's copy.
        File file = new File(dir, new File(item.uri).getName());
        try {
            // The result of mkdirs is ignored; a folder that could not be made shows up as an
            // IOException when the file is opened.
            dir.mkdirs();
            copyAsset(assetPath, file);
        } catch (IOException e) {
            finish(false, getString(R.string.set_ringtone_failed));
            return;
        }

        // A track without a title is listed under its file name.
        String title = (item.title != null && item.title.length() > 0) ? item.title : file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Every copy is entered as audio/mpeg, whatever its format.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // A copy set earlier under the same path is replaced, not entered twice.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[] { file.getAbsolutePath() });
        Uri newUri = getContentResolver().insert(contentUri, values);
        // A failed insert has no uri to set as the default, so it is reported as a failure.
        if (newUri == null) {
            finish(false, getString(R.string.set_ringtone_failed));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        finish(true, getString(R.string.set_ringtone_done, title));
    }

    private void copyAsset(String assetPath, File file) throws IOException {
        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks until read returns -1 at the end of the asset.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The nested finally blocks close the output even if a write fails and the input
                // even if the output can't be opened.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Broadcasts the outcome and shows the message; the toast is posted to the main thread because
     * this runs on the worker thread.
     */
    private void finish(boolean success, final String message) {
        // Success and failure go out as different actions, so a receiver can register for just the
        // one it wants.
        Intent intent = new Intent(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
