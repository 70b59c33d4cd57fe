/*
 * Robolectric tests of the player screen's controls, run against the player service only. start
 * builds a fresh screen and runs the playlist manager, menu rebuilds the toolbar menu, and listed
 * reads the playlist the list adapter holds. The tests check the shuffle and repeat buttons and
 * their toasts, the submenu modes that a new screen reads back, share, stop, go to current track,
 * and a one-time auto-play. They also check that the playlist is expanded and saved on the first
 * start, loaded on the next, and expanded again on refresh.
 */
package com.prilezo.spanish.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The player screen's shuffle and repeat indicators, options menu, share, stop and refresh. */
@RunWith(RobolectricTestRunner.class)
public class Audio66752ControlsTest {
    private Application app;
    private AudioService service;
    private Audio66752 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Audio66752PlaylistTest.bindPlayerOnly(app);
    }

    private Audio66752 start() {
        // Each call builds a new screen, so a second call in one test checks what the first screen
        // saved.
        activity = Robolectric.buildActivity(Audio66752.class).setup().get();
        LauncherSupport.runPlaylistManager(app);
        return activity;
    }

    private Menu menu() {
        // Invalidating and then idling the main looper rebuilds the menu, so its checked items
        // reflect the current modes.
        activity.supportInvalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        return activity.toolbar.getMenu();
    }

    private SharedPreferences modes() {
        // The shuffle and repeat modes are saved under this name, not under Audio66752.
        return app.getSharedPreferences("com.prilezo.spanish.audio.AudioActivity", 0);
    }

    private Playlist listed() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter's own playlist, which may differ from the service's.
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    private static String names(List<Intent> replies) {
        // Keeps the text after the last dot of each action, so "...PLAYLIST_SAVED" becomes
        // "PLAYLIST_SAVED".
        return replies.stream().map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).toList().toString();
    }

    private void click(int id, String toast) {
        activity.findViewById(id).performClick();
        // Each press must show exactly this toast as the latest one.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void indicatorsCycleWithToastsAndTheSubmenusCheckTheSavedModes() {
        start();
        click(R.id.indicator_shuffle, "Shuffle is on");
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // Turning shuffle on builds an order over all four tracks.
        assertEquals(4, listed().shuffleOrder.size());
        // Repeat cycles from off to the current track, then to all tracks, then back to off.
        click(R.id.indicator_repeat, "Repeating current track");
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat, "Repeating all tracks");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, listed().repeatMode);
        // The service is told the mode as well as the list.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        click(R.id.indicator_repeat, "Repeat is off");
        click(R.id.indicator_shuffle, "Shuffle is off");
        menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        // The submenus set the modes without a toast, and the next screen starts with them.
        ShadowToast.reset();
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single)));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertNull(ShadowToast.getTextOfLatestToast());
        start();
        // The new screen reads the modes the submenus saved.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, listed().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, listed().shuffleMode);
    }

    @Test
    public void shareSendsListeningToAndStopAndGotoCurrentTrackAct() {
        start();
        Menu menu = menu();
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is "Listening to" plus the title of track 0.
        assertEquals("Listening to Lesson 1: Greetings", send.getStringExtra(Intent.EXTRA_TEXT));

        // Cleared so the next started service is the stop request.
        shadowOf(app).clearStartedServices();
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.stop)));
        assertEquals(service.getStopAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        // Nothing has played yet, so there is no current track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        ActivityController<Audio66752> controller = Robolectric.buildActivity(Audio66752.class,
                new Intent(app, Audio66752.class).putExtra("AutoPlayTrack", 1)).setup();
        LauncherSupport.runPlaylistManager(app);
        assertEquals("[1]", playedTracks());

        controller.recreate();
        shadowOf(getMainLooper()).idle();
        LauncherSupport.runPlaylistManager(app);
        // The recreated screen sends no play request, so the track is not played again.
        assertEquals("[]", playedTracks());
    }

    /** The tracks of the play requests started since the last call. */
    private String playedTracks() {
        // Drains the started-service queue; only play requests are counted, and -1 marks one
        // without a track index.
        List<Integer> tracks = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getPlayAction().equals(started.getAction())) {
                tracks.add(started.getIntExtra("com.prilezo.spanish.audio.extra.TRACK_INDEX", -1));
            }
        }
        return tracks.toString();
    }

    @Test
    public void theFirstStartExpandsAndSavesTheNextLoadsTheSavedFileAndRefreshExpandsAgain() {
        // Records each playlist manager reply in order, so the sequences below can be compared.
        List<Intent> replies = PlaylistManagerTest.recordReplies(app);

        // No saved playlist: the asset playlist file is expanded into its tracks, then saved.
        ActivityController<Audio66752> first = Robolectric.buildActivity(Audio66752.class).setup();
        activity = first.get();
        LauncherSupport.runPlaylistManager(app);
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", names(replies));
        assertEquals(4, listed().size());
        assertEquals("Lesson 3: Colours", listed().getItem(2).title);
        assertEquals(AudioItem.TrackType.ASSET, listed().getItem(2).trackType);
        assertEquals(AudioItem.TrackType.LIVE, listed().getItem(3).trackType);
        // The first screen is destroyed and the manager runs, so the save finishes before the next
        // start.
        first.pause().stop().destroy();
        LauncherSupport.runPlaylistManager(app);

        // The next start loads the saved file.
        replies.clear();
        start();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", names(replies));
        assertEquals(4, listed().size());

        replies.clear();
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        // While the refresh runs, its action view stays expanded; it collapses once the manager
        // has finished.
        assertTrue(refresh.isActionViewExpanded());
        LauncherSupport.runPlaylistManager(app);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", names(replies));
        assertEquals(Audio66752.class.getName(), listed().activityClassName);
        // The manager's status file ends at SAVED.
        assertEquals("SAVED", app.getSharedPreferences("com.prilezo.spanish.audio.Audio66752.PlaylistManager", 0)
                .getString("STATUS", null));
    }
}
