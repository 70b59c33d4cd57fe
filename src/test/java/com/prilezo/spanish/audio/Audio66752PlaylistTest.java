/*
 * Robolectric tests of the player screen's list and its Playlist. setUp binds only the player,
 * starts the screen, and runs the playlist manager, so the list holds four rows. The tests cover
 * the rows, tap to play, the long-press menu and share. They then trace Playlist.next and previous
 * through each repeat mode and through a shuffled order, using a playlist built from the adapter's
 * items with track 0 as current.
 */
package com.prilezo.spanish.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The player screen's list: rows, tap to play, the row menu, and the playlist's play order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class Audio66752PlaylistTest {
    private Application app;
    private AudioService service;
    private Audio66752 activity;
    private RecyclerView list;

    /**
     * The screen without the cache service, which its own tests bind. Local broadcasts start
     * afresh, so no screen of an earlier test hears this one's.
     */
    static AudioService bindPlayerOnly(Application app) {
        // Clearing the singleton gives this test a new LocalBroadcastManager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache start action cannot bind, so the screen runs without the cache service.
        shadowOf(app).declareActionUnbindable("com.prilezo.spanish.audio.AudioCache.action.START");
        return LauncherSupport.bindAudioService(app);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = bindPlayerOnly(app);
        activity = Robolectric.buildActivity(Audio66752.class).setup().get();
        LauncherSupport.runPlaylistManager(app);
        list = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void rowsShowThePlaylistAndATapPlaysItsRow() {
        assertEquals(4, list.getChildCount());
        assertEquals("Lesson 1: Greetings", rowTitle(0));
        assertEquals("Spanish Radio (live)", rowTitle(3));
        // Only the current track's row is activated, and that is track 0 at start.
        assertTrue(list.getChildAt(0).isActivated());
        assertFalse(list.getChildAt(2).isActivated());

        shadowOf(app).clearStartedServices();
        // Tapping row 2 sends a play request with index 2, and the service moves its current track
        // to match.
        list.getChildAt(2).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("com.prilezo.spanish.audio.extra.TRACK_INDEX", -1));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void longPressMenuOffersTrackInfoAndShareWhichSendsListeningTo() {
        // Row 1 is Lesson 2, so Share names that track.
        assertTrue(list.getChildAt(1).performLongClick());
        shadowOf(getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, menu.getAdapter().getCount());
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        assertEquals("Share", menu.getAdapter().getItem(1).toString());

        shadowOf(menu).performItemClick(1);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Lesson 2: Numbers", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Four tracks, current track 0. */
    private Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist p = PlaylistManagerTest.seed(app);
        // The seeded playlist takes the adapter's four items, so both hold the same tracks.
        p.items = ((PlaylistAdapter) list.getAdapter()).playlist.items;
        p.currentTrack = 0;
        p.repeatMode = repeat;
        p.shuffleMode = shuffle;
        return p;
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With repeat off and track 0 current, previous fails; three nexts reach 3, and an
        // automatic next at the end fails and stays on 3.
        assertFalse(p.previous());
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeating one track, an automatic next stays on 3, while previous still moves back to 2.
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.currentTrack = 3;
        // Repeating all tracks, next wraps from 3 to 0 and previous wraps from 0 back to 3.
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());

        // Shuffled, play starts at the current track and visits every track once.
        Playlist s = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        s.currentTrack = 2;
        s.shuffle();
        // The shuffled order starts with the current track, 2.
        assertEquals(Integer.valueOf(2), s.shuffleOrder.get(0));
        List<Integer> played = new ArrayList<>();
        played.add(s.getCurrentIndex());
        while (s.next(Playlist.AdvanceType.MANUAL)) {
            played.add(s.getCurrentIndex());
        }
        // Walking next until it fails visits the tracks exactly in shuffleOrder.
        assertEquals(s.shuffleOrder, played);
        assertTrue(s.previous());
        // From the last entry of the order, previous moves to the third entry of the order.
        assertEquals(s.shuffleOrder.get(2), Integer.valueOf(s.getCurrentIndex()));
    }
}
