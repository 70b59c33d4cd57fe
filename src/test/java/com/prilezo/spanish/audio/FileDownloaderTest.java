/*
 * Runs the FileDownloader service against a real HTTP server on the loopback address and watches
 * the local broadcasts it sends. Robolectric only records startService calls, so runServices plays
 * the system's part: it hands each recorded intent to one instance per service class and idles the
 * main looper until a condition on the captured broadcasts holds. setUp gives each test a new
 * broadcast manager, server and receiver list; tearDown opens the latch first, then destroys the
 * services and stops the server, so no response thread is left waiting.
 */
package com.prilezo.spanish.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** FileDownloader against a loopback server: broadcasts, the file, refusals and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every extra key the service reads and writes; FD prefixes its broadcast actions,
     * of which actions() keeps only the last word.
     */
    static final String X = "com.prilezo.spanish.audio.extra.";
    static final String FD = "com.prilezo.spanish.audio.FileDownloader.broadcast.";
    /**
     * Filled with i * 7 cut to a byte, so the content varies and a file with missing or shifted
     * bytes fails the byte-for-byte comparison.
     */
    static final byte[] BODY = new byte[3000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 7);
        }
    }

    /**
     * A server on 127.0.0.1: /track.mp3 is 1000 bytes of audio, /page.mp3 an HTML page, /slow.mp3
     * 3000 bytes of audio of which the last 2000 wait for release (10 s at most); others are 404.
     */
    static HttpServer startServer(CountDownLatch release) throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held /slow.mp3 response block one thread while other requests are
        // still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.equals("/page.mp3");
            // Any other path gets length 0, which below becomes a 404 with -1, meaning no body at
            // all.
            int length = path.equals("/track.mp3") || html ? 1000 : path.equals("/slow.mp3") ? 3000 : 0;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(length > 0 ? 200 : 404, length > 0 ? length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes always go out at once and are flushed, so the client can
                // report progress before the latch opens.
                out.write(BODY, 0, Math.min(length, 1000));
                out.flush();
                if (length > 1000) {
                    // await gives up after 10 seconds, so a test that never releases still ends;
                    // the rest of the body is sent either way.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(BODY, 1000, length - 1000);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the finally still closes the exchange.
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Local broadcasts start afresh, so that services and screens earlier tests left running
     * hear none of this test's.
     */
    static void freshBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Collects the local broadcasts of the given actions. */
    static List<Intent> capture(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry the DEFAULT category match only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so the list grows only while
                // runServices idles it.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, so "...broadcast.PROGRESS" becomes "PROGRESS".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * Until done holds (10 s at most), hands each service the code starts to the one running
     * instance of its class, created on first use, as Android would, and idles the main looper so
     * local broadcasts and AsyncTask results arrive.
     */
    static void runServices(Map<Class<?>, Service> running, BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        // Each onStartCommand gets a new, higher start id across the whole call.
        int startId = 0;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists bind intents as started too; the screen binds with START actions.
                if (intent.getAction() != null && intent.getAction().endsWith("action.START")) {
                    continue;
                }
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (!running.containsKey(type)) {
                    // Built and created with the first intent of its class only, so later
                    // downloads and cancels reach the same instance and its queue, as a started
                    // service keeps running on a device.
                    running.put(type, Robolectric.buildService(type, intent).create().get());
                }
                running.get(type).onStartCommand(intent, 0, ++startId);
            }
            // Idling after each batch delivers posted broadcasts and AsyncTask results before the
            // condition is checked.
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test after 10 seconds instead of looping forever when done never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the worker and server threads time between polls.
            Thread.sleep(10);
        }
    }

    /**
     * Shared with the server's /slow.mp3 handler; counting it down lets the held response finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every service runServices created, keyed by class; tearDown destroys each one.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    private Application app;
    private HttpServer server;
    private File file;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshBroadcasts();
        server = startServer(release);
        // The default target path; tests check it is missing after refusals and cancels.
        file = new File(app.getCacheDir(), "track.mp3");
        broadcasts = capture(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "ERROR", FD + "CANCELLED");
    }

    @After
    public void tearDown() {
        release.countDown();
        for (Service service : running.values()) {
            service.onDestroy();
        }
        server.stop(0);
    }

    private Intent download(String path) {
        // The timestamp 1000 identifies the download: a CANCEL for the same URL with 1000 stops
        // it, one with 999 does not; text/html responses must be refused.
        return new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url(server, path))
                .putExtra(X + "TO_PATH", file.getPath())
                .putExtra(X + "TIMESTAMP", 1000L)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void downloadsTheUrlToThePathWithProgress() throws Exception {
        app.startService(download("/track.mp3"));
        // Also stops on ERROR, so a failed download ends the wait at once and the next assertion
        // shows what arrived.
        runServices(running, () -> actions(broadcasts).contains("DOWNLOADED") || actions(broadcasts).contains("ERROR"));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(broadcasts));
        Intent progress = broadcasts.get(1);
        // A single PROGRESS broadcast for all 1000 bytes, with the total taken from the response
        // length the server sent.
        assertEquals(1000L, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(1000L, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        Intent done = broadcasts.get(2);
        assertEquals(file.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertEquals(1000L, done.getLongExtra(X + "TIMESTAMP", 0));
        assertArrayEquals(Arrays.copyOf(BODY, 1000), Files.readAllBytes(file.toPath()));

        // A folder as the path takes the file name from the URL.
        broadcasts.clear();
        app.startService(download("/track.mp3").putExtra(X + "TO_PATH", app.getFilesDir().getPath()));
        runServices(running, () -> actions(broadcasts).contains("DOWNLOADED"));
        // The list was cleared, so index 2 is again the DOWNLOADED broadcast after DOWNLOADING and
        // PROGRESS.
        assertEquals(new File(app.getFilesDir(), "track.mp3").getPath(), broadcasts.get(2).getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void refusedOrFailedRequestsAreErrorsAndLeaveNoFile() throws Exception {
        app.startService(download("/page.mp3"));
        app.startService(download("/missing.mp3"));
        app.startService(download("/track.mp3").putExtra(X + "TO_PATH", (String) null));
        // Waits for three ERROR broadcasts; the message order below expects the three requests to
        // be handled in the order they were started.
        runServices(running, () -> broadcasts.stream().filter(i -> i.getAction().endsWith("ERROR")).count() == 3);

        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("ERROR")) {
                messages.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
            }
        }
        // The HTML page is refused by its content type, before anything is written.
        assertEquals("Unacceptable content-type.", messages.get(0));
        // The 404 message names the requested file.
        assertTrue(messages.get(1), messages.get(1).contains("missing.mp3"));
        // A null target path is rejected with the invalid-parameters string.
        assertEquals(app.getString(R.string.error_invalid_parameters), messages.get(2));
        assertFalse(actions(broadcasts).contains("DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsTheDownloadPartWayAndTheQueuedOnesGoOn() throws Exception {
        app.startService(download("/slow.mp3"));
        // Waits for the first 1000 bytes to be reported, so the download is running and held on
        // the latch when the cancels arrive.
        runServices(running, () -> actions(broadcasts).contains("PROGRESS"));
        File queued = new File(app.getCacheDir(), "queued.mp3");
        // Queued behind the running download, with its own path so its file can be told from the
        // cancelled one.
        app.startService(download("/track.mp3").putExtra(X + "TO_PATH", queued.getPath()));
        Intent cancel = new Intent("com.prilezo.spanish.audio.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url(server, "/slow.mp3"));
        // A cancel older than the running download is ignored.
        app.startService(new Intent(cancel).putExtra(X + "TIMESTAMP", 999L));
        // Always true, so the queued intents are delivered and the looper idled just once; the 999
        // cancel must add no broadcast.
        runServices(running, () -> true);
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS"), actions(broadcasts));

        // Same URL and the running download's timestamp, so this cancel matches.
        app.startService(new Intent(cancel).putExtra(X + "TIMESTAMP", 1000L));
        // CANCELLED arrives while the worker is still held on the latch, so the service reports
        // the cancel before the worker sees it.
        runServices(running, () -> actions(broadcasts).contains("CANCELLED"));
        release.countDown();
        // The worker, once the next bytes arrive, stops and reports the cancel again.
        runServices(running, () -> actions(broadcasts).indexOf("CANCELLED") != actions(broadcasts).lastIndexOf("CANCELLED"));

        // The download queued before the cancels still runs, and neither cancel was taken for one.
        runServices(running, () -> broadcasts.size() == 7);

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                actions(broadcasts));
        // The partly written target of the cancelled download is gone.
        assertFalse(file.exists());
        assertTrue(queued.exists());
    }
}
