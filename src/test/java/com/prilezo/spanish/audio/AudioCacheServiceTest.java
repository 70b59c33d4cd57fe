/*
 * Runs AudioCacheService, with the services it starts, against a loopback HTTP server from
 * FileDownloaderTest. Each test checks the cache map, the files on disk and the broadcasts that
 * follow each action. send starts the service with an action intent and one extra, and capture
 * collects the cache's broadcasts in arrival order. runServices gets the running map and a
 * condition that the following assertions depend on. running holds every service instance so
 * tearDown can destroy them, and release is a latch handed to the server that the slow tests count
 * down when the transfer should go on.
 */
package com.prilezo.spanish.audio;

import static com.prilezo.spanish.audio.FileDownloaderTest.X;
import static com.prilezo.spanish.audio.FileDownloaderTest.actions;
import static com.prilezo.spanish.audio.FileDownloaderTest.capture;
import static com.prilezo.spanish.audio.FileDownloaderTest.runServices;
import static com.prilezo.spanish.audio.FileDownloaderTest.url;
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

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** AudioCacheService with the downloader, loader and saver it starts, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Holds the prefix shared by the cache service's actions and broadcasts; "action." or
     * "broadcast." and the name are appended to it.
     */
    private static final String AC = "com.prilezo.spanish.audio.AudioCache.";
    private static final String FILE = "audio_cache.dat";

    /**
     * Holds a count of one, so the first countDown frees it for good; tearDown counts down again
     * so nothing stays blocked when the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keyed by class, so it holds one instance per service type; tearDown calls onDestroy on each.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    private Application app;
    private HttpServer server;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FileDownloaderTest.freshBroadcasts();
        // The map registry is static, so registering null under FILE makes each test start with no
        // map for it in memory.
        AudioCacheService.registerMap(FILE, null);
        server = FileDownloaderTest.startServer(release);
        cache = startCache();
        broadcasts = capture(AC + "broadcast.DOWNLOADED", AC + "broadcast.ALREADY_IN_CACHE", AC + "broadcast.ERROR",
                AC + "broadcast.DELETED", AC + "broadcast.SAVED", AC + "broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        // Counted down before the server stops, so a handler still waiting on the latch can
        // return.
        release.countDown();
        for (Service service : running.values()) {
            service.onDestroy();
        }
        server.stop(0);
    }

    private AudioCacheService startCache() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class, service);
        return service;
    }

    private void send(String action, String extra, String value) {
        // Every extra name carries the X prefix that the service reads.
        app.startService(new Intent(AC + "action." + action, null, app, AudioCacheService.class).putExtra(X + extra, value));
    }

    private List<String> statuses() {
        // Keeps only the STATUS extra of STATUS_CHANGE broadcasts, in order, so a download can be
        // checked as the exact sequence QUEUED, DOWNLOADING, DOWNLOADED.
        return broadcasts.stream().filter(i -> i.getAction().endsWith("STATUS_CHANGE"))
                .map(i -> i.getStringExtra(X + "STATUS")).toList();
    }

    @Test
    public void downloadGoesThroughToDownloadedAndASecondOneFindsItInTheCache() throws Exception {
        String uri = url(server, "/track.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        runServices(running, () -> actions(broadcasts).contains("DOWNLOADED"));

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getLocalPath(uri));
        // /track.mp3 yields 1000 bytes on disk, and the last broadcast, DOWNLOADED, carries that
        // file's path as TO_PATH.
        assertEquals(1000, Files.size(file.toPath()));
        assertEquals(file.getPath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "TO_PATH"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        // Foreground mode must have ended once the download is done.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DOWNLOAD", "FROM_URI", uri);
        runServices(running, () -> actions(broadcasts).contains("ALREADY_IN_CACHE"));
        // A second request for a cached URI starts no further service; it only broadcasts
        // ALREADY_IN_CACHE and sets the status to READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadRefusedForItsContentTypeIsAnError() throws Exception {
        String uri = url(server, "/page.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        runServices(running, () -> actions(broadcasts).contains("ERROR"));

        // A refused download leaves no file and no cached entry; its reason arrives in the FILE
        // extra of the last broadcast.
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri).status);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getLocalPath(uri)).exists());
        assertEquals("Unacceptable content-type.", broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "FILE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void progressShowsInTheNotificationAndCancelStopsPartWay() throws Exception {
        String uri = url(server, "/slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Waits for progress above zero. The assertions below show the transfer standing at 1000
        // of 3000 bytes while release is held, with the file name as the notification text.
        runServices(running, () -> shadowOf(manager).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(1000, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        File file = new File(cache.getLocalPath(uri));
        assertEquals(file.getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getItem(uri).status);

        // Cancelled as the player screen's row menu does it.
        app.startService(new Intent("com.prilezo.spanish.audio.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "AUDIO_CACHE_FILENAME", cache.currentFilename));
        // The status turns CANCELLED first; the partial file is gone only after release lets the
        // held transfer move on.
        runServices(running, () -> cache.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        release.countDown();
        runServices(running, () -> !file.exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aDownloadFinishingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        String uri = url(server, "/slow.mp3");
        // Makes old.dat current before the download starts, so the download belongs to that file's
        // map.
        cache.setCurrentFile("old.dat", false);
        send("DOWNLOAD", "FROM_URI", uri);
        runServices(running, () -> cache.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);
        // The switch the player screen makes when it connects to a service on another file.
        cache.saveCache("old.dat");
        cache.closeCache("old.dat");
        cache.setCurrentFile(FILE, false);
        release.countDown();
        runServices(running, () -> actions(broadcasts).contains("DOWNLOADED"));

        // The finished download lands in old.dat's map, which getMap still returns, and in its
        // saved file, not in the now-current FILE map.
        assertFalse(cache.hasItem(uri));
        assertTrue(AudioCacheService.getMap("old.dat").isCached(uri));
        AudioCacheMap saved = AudioCacheLoader.read(app, "old.dat");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getLocalPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url(server, "/track.mp3");
        // Fakes a cached entry by hand: a 10-byte file in the map's directory, its name set in the
        // map and the item marked available.
        File file = new File(cache.currentMap.getDirectory(), "kept.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        cache.currentMap.setFilename(uri, "kept.mp3");
        cache.setItemAvailable(uri, true);
        // gone.mp3 is marked available, but no file is ever written for it.
        String gone = url(server, "/gone.mp3");
        cache.currentMap.setFilename(gone, "gone.mp3");
        cache.setItemAvailable(gone, true);

        send("DELETE", "FROM_URI", uri);
        runServices(running, () -> actions(broadcasts).contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // Delete removes the file and broadcasts its path, but keeps the entry, setting it back to
        // READY.
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(uri).status);
        assertEquals(file.getPath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "TO_PATH"));

        // An entry whose file is already gone is reset at once.
        send("DELETE", "FROM_URI", gone);
        // With no file to delete, the wait is on the entry becoming uncached, not on a DELETED
        // broadcast.
        runServices(running, () -> !cache.isCached(gone));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(gone).status);
    }

    @Test
    public void saveThenLoadInANewServiceRestoresTheMap() throws Exception {
        String uri = url(server, "/track.mp3");
        cache.currentMap.setFilename(uri, "kept.mp3");
        cache.setItemAvailable(uri, true);
        cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        send("SAVE_CACHE", "FILENAME", FILE);
        runServices(running, () -> actions(broadcasts).contains("SAVED"));
        // Nothing changed since, so a save only if changed starts no saver.
        app.startService(new Intent(AC + "action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "ONLY_IF_CHANGED", true));
        runServices(running, () -> true);
        assertNull(shadowOf(app).getNextStartedService());

        // A new process: a new service and no maps in memory.
        running.remove(AudioCacheService.class).onDestroy();
        shadowOf(app).clearStartedServices();
        AudioCacheService.registerMap(FILE, null);
        AudioCacheService fresh = startCache();
        send("LOAD_CACHE", "FILENAME", FILE);
        runServices(running, () -> AudioCacheService.getMap(FILE) != null);
        // The loaded map is registered under FILE, and setCurrentFile makes it current. The local
        // path is then the map's directory joined with the saved name.
        fresh.setCurrentFile(FILE, false);

        assertTrue(fresh.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getItem(uri).status);
        assertEquals(new File(fresh.currentMap.getDirectory(), "kept.mp3").getPath(), fresh.getLocalPath(uri));
    }
}
