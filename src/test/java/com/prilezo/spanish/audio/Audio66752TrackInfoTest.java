/*
 * Drives the player screen's "Track info" row-menu item under Robolectric and checks the dialog it
 * ends in, for live and asset tracks. For a live track, serve starts a loopback socket server with
 * scripted replies, one per connection, and the track's uri is pointed at it so the screen's
 * background query lands there. trackInfo picks the menu item, and awaitInfoDialog pumps the main
 * looper until the screen's showingTrackInfo is set. tearDown destroys the services bound in setUp
 * and closes the server and every accepted socket, which also ends the serving thread.
 */
package com.prilezo.spanish.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Track info from the row menu: live streams through a loopback 7.html server, asset tags through
 * the MediaMetadataRetriever shadow, and the fallbacks and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio66752TrackInfoTest {
    private AudioService player;
    private AudioCacheService cache;
    private Audio66752 activity;
    private Playlist playlist;
    private ServerSocket server;
    /**
     * The serving thread writes these lists and the test thread reads them, hence the
     * copy-on-write lists. Every accepted socket is kept so that sockets left open by a null reply
     * can be closed in tearDown.
     */
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /**
     * Holds one entry per connection, the first line of its request; its size is also what serve
     * uses to pick the reply.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        player = LauncherSupport.bindAudioService(RuntimeEnvironment.getApplication());
        cache = LauncherSupport.bindCacheService(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Audio66752.class).setup().get();
        // The screen's private playlist field is read only after runPlaylistManager, so tests
        // index the items present at that point.
        LauncherSupport.runPlaylistManager(RuntimeEnvironment.getApplication());
        playlist = ReflectionHelpers.getField(activity, "playlist");
    }

    @After
    public void tearDown() throws IOException {
        // Undoes the file-descriptor transform set in assetTrackShowsItsTags, so later tests get
        // the default data-source keys.
        DataSource.reset();
        player.onDestroy();
        cache.onDestroy();
        // Only serve creates server, so tests without a live stream leave it null.
        if (server != null) {
            server.close();
        }
        // Closing the sockets a null reply left open ends any background read still waiting on
        // them.
        for (Socket s : clients) {
            s.close();
        }
    }

    /**
     * Connection n gets replies[n] (the last one for any later); null reads the request and says
     * nothing. Returns a stream URL on this server.
     */
    private String serve(final String... replies) throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    clients.add(s);
                    // ISO-8859-1 maps each byte to one char, so request and reply bytes pass
                    // through unchanged.
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    requests.add(in.readLine());
                    // Skips the remaining header lines up to the blank line that ends them, so the
                    // reply is written only after the whole request has arrived.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                    // requests already holds this connection's line, so its size is the 1-based
                    // connection number. With two replies, connections 1 and 2 get replies[0] and
                    // replies[1], and connection 3 gets min(3, 2) - 1 = 1, the last reply again.
                    String reply = replies[Math.min(requests.size(), replies.length) - 1];
                    // A null reply writes nothing and leaves the socket open, so the client keeps
                    // waiting until the test or tearDown closes it.
                    if (reply != null) {
                        s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
                        s.close();
                    }
                }
            } catch (IOException e) {
                // Server closed.
            }
        });
        // Daemon, so the thread blocked in accept never keeps the JVM alive; closing server makes
        // accept throw, which ends the loop.
        thread.setDaemon(true);
        thread.start();
        // The screen's query asks this host for /7.html rather than this path, as
        // liveStreamShowsTheServersStatusLine asserts; the path still matters because lastBadHtml
        // stores the whole URL.
        return "http://127.0.0.1:" + server.getLocalPort() + "/;stream.mp3";
    }

    /**
     * Returns the first position holding that track type and fails the test if there is none, so
     * every test relies on the loaded playlist having a LIVE and an ASSET item.
     */
    private int indexOf(AudioItem.TrackType type) {
        for (int i = 0; i < playlist.items.size(); i++) {
            if (playlist.items.get(i).trackType == type) {
                return i;
            }
        }
        throw new AssertionError("no such track");
    }

    /** Picks "Track info" in the row menu of the track at position. */
    private void trackInfo(int position) {
        // The item id carries the row position and group 6 marks the track-info item;
        // onContextItemSelected must return true, meaning the screen handled it.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the info dialog is up (at most 10 s). */
    private Dialog awaitInfoDialog() throws InterruptedException {
        // Runs up to 1000 rounds of 10 ms, about 10 s. Each round idles the looper so a result
        // posted from the background query gets handled.
        for (int i = 0; i < 1000 && !activity.showingTrackInfo; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("info dialog shown", activity.showingTrackInfo);
        // The newest dialog is taken to be the info dialog, so no other dialog may appear between
        // the query's end and this call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** removeDialog(3) was called (Robolectric's removeDialog drops the dialog but leaves it showing). */
    private void assertProgressRemoved() {
        assertNull(shadowOf(activity).getDialogById(3));
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the dismissal run before the next menu pick.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog d, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return d.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void liveStreamShowsTheServersStatusLine() throws Exception {
        int live = indexOf(AudioItem.TrackType.LIVE);
        AudioItem item = playlist.items.get(live);
        // The body holds one comma-separated status line. As the assertions read it, 3 is
        // listeners, 1 online, 7 peak, 100 max, 2 reported and 128 the bitrate, and the rest,
        // commas included, is the song title.
        item.uri = serve("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
                + "<html><head></head><body>3,1,7,100,2,128,Band - Song, Live</body></html>");

        trackInfo(live);
        Dialog info = awaitInfoDialog();

        assertTrue(requests.get(0).startsWith("GET /7.html "));
        assertProgressRemoved();
        // The song title follows the item title after a blank line. Tag rows stay hidden for a
        // live stream, and a successful query leaves lastBadHtml null.
        assertEquals(item.title + "\n\nBand - Song, Live", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 reported)\nPeak listeners: 7\n"
                + "Max listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertFalse(shown(info, R.id.artist_heading));
        assertFalse(shown(info, R.id.year_text));
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void failedQueryIsKeptInLastBadHtmlAndThenSkipped() throws Exception {
        int live = indexOf(AudioItem.TrackType.LIVE);
        AudioItem item = playlist.items.get(live);
        // Connection 1 gets a 500 with an empty body, and connection 2 gets a 200 page with no
        // status line.
        String first = serve("HTTP/1.0 500 Server Error\r\nContent-Length: 0\r\n\r\n",
                "HTTP/1.0 200 OK\r\n\r\n<html><body>Not a status line</body></html>");
        item.uri = first;

        trackInfo(live);
        Dialog info = awaitInfoDialog();
        // A failed query records the stream URL, not the page, and the dialog falls back to the
        // title alone.
        assertEquals(first, activity.lastBadHtml);
        assertEquals(item.title, text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_text));

        // The same URL again: no query, the title-only dialog at once.
        ok(info);
        // Because uri equals lastBadHtml, the dialog is up straight after trackInfo with no
        // polling, and requests stays at 1, so no connection was made.
        trackInfo(live);
        assertTrue(activity.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, requests.size());

        // A page without the status line is kept as well.
        item.uri = first.replace("stream.mp3", "other");
        ok(ShadowDialog.getLatestDialog());
        trackInfo(live);
        awaitInfoDialog();
        assertEquals(2, requests.size());
        assertEquals(item.uri, activity.lastBadHtml);
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        int asset = indexOf(AudioItem.TrackType.ASSET);
        AudioItem item = playlist.items.get(asset);
        // The retriever reads the track where it lies inside the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // Opens the asset by folder plus uri, the same path the screen uses, so the start offset
        // and length match.
        AssetFileDescriptor afd = activity.getAssets().openFd(playlist.folder + "/" + item.uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana Ruiz");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lecciones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        trackInfo(asset);
        Dialog info = awaitInfoDialog();

        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals("Ana Ruiz", text(info, R.id.artist_text));
        assertEquals("Lecciones", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertFalse(shown(info, R.id.shoutcast_heading));
        assertProgressRemoved();
        // The pending item is cleared once the dialog is up.
        assertNull(ReflectionHelpers.getField(activity, "pendingTrackInfoItem"));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheItemOnly() throws Exception {
        int asset = indexOf(AudioItem.TrackType.ASSET);
        AudioItem item = playlist.items.get(asset);
        // An asset that doesn't exist makes the open fail. The dialog still shows the title and
        // description, hides the tag rows and raises no toast.
        item.uri = "missing.mp3";
        item.description = "About the lesson";

        trackInfo(asset);
        Dialog info = awaitInfoDialog();

        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals("About the lesson", text(info, R.id.description_text));
        assertFalse(shown(info, R.id.artist_text));
        assertFalse(shown(info, R.id.album_heading));
        assertProgressRemoved();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void progressWithoutAnItemTellsThereIsNoInfo() {
        // As a progress dialog restored with no pending track is prepared.
        activity.showDialog(3);
        shadowOf(getMainLooper()).idle();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertProgressRemoved();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogDropsTheQuery() throws Exception {
        int live = indexOf(AudioItem.TrackType.LIVE);
        // The null reply makes the server read the request and never answer, so the query stays
        // blocked while the test cancels it.
        playlist.items.get(live).uri = serve((String) null);

        trackInfo(live);
        // Both are captured before the cancel, because trackInfoTask is cleared afterwards.
        Dialog progress = ShadowDialog.getLatestDialog();
        AsyncTask<?, ?, ?> task = activity.trackInfoTask;
        // Waits only for the request to arrive; the main looper isn't idled, so nothing the task
        // posts runs yet.
        for (int i = 0; i < 1000 && requests.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, requests.size());
        assertTrue(progress.isShowing());

        // cancel goes through the dialog's cancel handling, which must remove the dialog, clear
        // trackInfoTask and drop the pending item.
        progress.cancel();
        shadowOf(getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertProgressRemoved();
        assertNull(activity.trackInfoTask);
        assertNull(ReflectionHelpers.getField(activity, "pendingTrackInfoItem"));

        // The server gives up; the cancelled task reports nothing.
        server.close();
        clients.get(0).close();
        // Idles while waiting, so anything the finished task posts is handled before the checks;
        // none of it may show the dialog or set lastBadHtml.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.lastBadHtml);
    }
}
