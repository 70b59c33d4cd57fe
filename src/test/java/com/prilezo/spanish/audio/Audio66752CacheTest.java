/*
 * Robolectric tests of how the player screen works with the cache service. setUp binds the cache
 * and player services and registers both cache file names with no map. Each test then starts the
 * screen, runs the playlist manager, and drives the services with runServices until a condition
 * holds. The tests check that the screen's own cache file is merged into the shared one exactly
 * once, that a sync pass repairs the rows' entries after the screen comes back, and that saving
 * the cache leaves the player's notification as it was.
 */
package com.prilezo.spanish.audio;

import static com.prilezo.spanish.audio.FileDownloaderTest.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The player screen binds the cache service, merges its own cache file once and keeps the rows' entries in step. */
@RunWith(RobolectricTestRunner.class)
public class Audio66752CacheTest {
    /**
     * The cache service's shared file, and the screen's own file that gets merged into it.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String SIDE = "Audio66752_cache.dat";

    /**
     * The services that runServices drives and tearDown destroys; the player is added only by the
     * test that plays a track.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    private Application app;
    private AudioCacheService cache;
    private AudioService player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FileDownloaderTest.freshBroadcasts();
        AudioCacheService.registerMap(SHARED, null);
        AudioCacheService.registerMap(SIDE, null);
        cache = LauncherSupport.bindCacheService(app);
        running.put(AudioCacheService.class, cache);
        player = LauncherSupport.bindAudioService(app);
    }

    @After
    public void tearDown() {
        for (Service service : running.values()) {
            service.onDestroy();
        }
    }

    /**
     * A one-entry map, written to disk to seed a cache file.
     */
    private static AudioCacheMap mapWith(String uri, CacheItem.CacheStatus status) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(uri, status);
        return map;
    }

    @Test
    public void bindsTheSharedCacheAndMergesTheScreensOwnFileOnce() throws Exception {
        // Both files exist before the screen starts, so the first bind finds an entry in each.
        AudioCacheSaver.write(app, SHARED, mapWith("http://example.com/shared.mp3", CacheItem.CacheStatus.STOPPED));
        AudioCacheSaver.write(app, SIDE, mapWith("http://example.com/side.mp3", CacheItem.CacheStatus.PAUSED));
        ActivityController<Audio66752> screen = Robolectric.buildActivity(Audio66752.class).setup();
        LauncherSupport.runPlaylistManager(app);
        // The merge is complete once the side file is both marked not found and deleted from disk.
        runServices(running, () -> AudioCacheService.isNotFound(app, SIDE) && !app.getFileStreamPath(SIDE).exists());

        assertEquals(SHARED, cache.currentFilename);
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItem("http://example.com/shared.mp3").status);
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getItem("http://example.com/side.mp3").status);
        assertTrue(cache.statusListener instanceof CacheObserver);

        // Stopping the screen unbinds it, which clears the service's listener.
        screen.stop();
        assertNull(cache.statusListener);
        // Clearing the started services means the loop below sees only what the restart starts.
        shadowOf(app).clearStartedServices();
        screen.start();
        runServices(running, () -> true);
        // Connected again: the shared file is already current and the side file is not loaded again.
        assertTrue(cache.statusListener instanceof CacheObserver);
        // No AudioCacheLoader start means the side file was not merged again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(intent.getComponent().getClassName().endsWith("AudioCacheLoader"));
        }
    }

    @Test
    public void cacheSyncBringsTheRowsEntriesInStepWithTheFilesAndThePlayer() throws Exception {
        // Mounted external storage is needed so the cached file can be created at getFilePath.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio66752> screen = Robolectric.buildActivity(Audio66752.class).setup();
        LauncherSupport.runPlaylistManager(app);
        runServices(running, () -> SHARED.equals(cache.currentFilename));
        String gone = player.getPlaylist().getItem(0).uri;
        String kept = player.getPlaylist().getItem(1).uri;
        String stale = player.getPlaylist().getItem(2).uri;
        // gone is marked available but has no file on disk, so the sync pass should drop it.
        cache.currentMap.setFilename(gone, "gone.mp3");
        cache.setItemAvailable(gone, true);
        cache.currentMap.setFilename(kept, "kept.mp3");
        cache.setItemStatus(kept, CacheItem.CacheStatus.DOWNLOADED);
        // kept gets a real file, so it stays cached and DOWNLOADED.
        File file = new File(cache.getFilePath("kept.mp3"));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // PLAYING while nothing plays is stale, and the sync pass should reset it.
        cache.setItemStatus(stale, CacheItem.CacheStatus.PLAYING);

        // Back to the screen: it binds again and runs a sync pass.
        screen.stop().start();
        // stale reaching STOPPED shows that the sync pass has run.
        runServices(running, () -> cache.getItem(stale).status == CacheItem.CacheStatus.STOPPED);
        assertFalse(cache.isCached(gone));
        assertTrue(cache.isCached(kept));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(kept).status);
    }

    @Test
    public void theCacheSaverLeavesThePlayersNotificationShown() throws Exception {
        AudioServiceTest.fourSecondTracks();
        // Only now is the player in running, so runServices drives it and tearDown destroys it.
        running.put(AudioService.class, player);
        ActivityController<Audio66752> screen = Robolectric.buildActivity(Audio66752.class).setup();
        LauncherSupport.runPlaylistManager(app);
        runServices(running, () -> SHARED.equals(cache.currentFilename));
        screen.get().onItemPlay(0);
        runServices(running, player::isPlaying);

        // The cache service saves its map through the saver, which goes to the foreground.
        app.startService(new Intent("com.prilezo.spanish.audio.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.prilezo.spanish.audio.extra.FILENAME", SHARED));
        runServices(running, () -> app.getFileStreamPath(SHARED).exists());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(player.getNotificationId());
        // The text still names the playing track, so the saver's foreground step did not replace
        // the player's notification.
        assertEquals("Lesson 1: Greetings (Playing)", shadowOf(shown).getContentText());
    }
}
