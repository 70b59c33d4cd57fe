package com.prilezo.spanish.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, so LOAD, EXPAND and SAVE run one at a time on a worker thread, in arrival
 * order. CANCEL acts in onStartCommand on the main thread. The status is stored in shared
 * preferences so the static queries work from any context.
 */
public class Audio66752_PlaylistManager
	extends IntentService
{

	private static final String ACTION_BASE = "com.prilezo.spanish.audio.Audio66752.";
	private static final String ACTION_BASE_PLAYLISTMGR = ACTION_BASE
		+ "PlaylistManager.action.";
	private static final String EXTRA_BASE = "com.prilezo.spanish.audio.";

	/**
	 * Constructs an intent to instruct this service to load a playlist from a
	 * binary file.
	 *
	 * @param context  The Context in which to call this method
	 * @param filename Name of the app-private file containing the playlist's data
	 * @return This factory method's constructed intent
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// This action string must match the one tested in onHandleIntent.
		final Intent result = new Intent(ACTION_BASE_PLAYLISTMGR + "LOAD"
			, null  /* No "content:" URI */
			, context, Audio66752_PlaylistManager.class);

		result.putExtra(EXTRA_BASE + "PlaylistManager.extra."
			+ "FILENAME"
			, filename);
		// A maximum age of 0 accepts a playlist file of any age
		result.putExtra(EXTRA_BASE + "PlaylistManager.extra."
			+ "MAX_AGE_MILLISECS"
			, 0L);

		return result;
	}

	/**
	 * Returns null when the load is cancelled, the loader reports an error, the file is missing,
	 * or the playlist is too old. The time is taken before loading, so the age counts from the
	 * start of the load. A negative age, meaning a timestamp in the future, is rejected unless the
	 * limit is off.
	 */
	private Playlist loadPlaylist(final String filename, final long intervalToPermitCachedPlaylist)
	{
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if ((!playlistLoader.isCancelled()) && (playlistLoader.status != Playlist.PlaylistLoader.Status.IN_ERROR))
				{
					final long age = now - playlistLoader.timestamp;
					// A maximum age of 0 or less imposes no age limit
					if ((intervalToPermitCachedPlaylist <= 0) || ((age >= 0) && (age <= intervalToPermitCachedPlaylist)))
					{
						result = new Playlist(playlistLoader, this);
						setStatus(PlaylistManagerStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
				// ELSE -> result == null
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * These are volatile because onStartCommand on the main thread reads them while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set once a cancel request has been received
	 */
	private volatile boolean cancelled = false;
	/**
	 * Most recently loaded or expanded playlist
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix()
	{
		return ACTION_BASE + "PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			DataOutputStream out = null;
			setStatus(PlaylistManagerStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
			{
				return;
			}

			try
			{
				playlistLoader.status = Playlist.PlaylistLoader.Status.SAVING;
				try
				{
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistLoader.write(out);
					playlistLoader.status = Playlist.PlaylistLoader.Status.SAVED;
				}
				catch (final IOException e)
				{
					playlistLoader.status = Playlist.PlaylistLoader.Status.IN_ERROR;
					// The exception is rethrown so that the outer catch skips the SAVED broadcast
					// and falls through to ERROR_SAVING. An exception from flush or close takes
					// the same path.
					throw e;
				}
				finally
				{
					if (out != null)
					{
						try
						{
							out.flush();
						}
						finally
						{
							out.close();
						}
					}
				}

				setStatus(PlaylistManagerStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_BASE
					+ "PlaylistManager.broadcast."
					+ "PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_BASE + "PlaylistManager.extra."
					+ "FILENAME"
					, filename);
				broadcastManager.sendBroadcast(savedIntent);
				// Returning here keeps the error status below from overwriting SAVED.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistManagerStatus s)
	{
		status = s;
		// Every change is written through, and commit writes synchronously, so getStatus sees it
		// at once.
		final SharedPreferences preferences = getSharedPreferences(ACTION_BASE + "PlaylistManager"
			, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", s.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String file, final String playlistID)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Audio66752_PlaylistManager.ACTION_BASE
			+ "PlaylistManager.broadcast." + "ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_BASE + "PlaylistManager.extra."
			+ "STATUS"
			, status.name());
		if (file != null)
		{
			errorIntent.putExtra(EXTRA_BASE + "PlaylistManager.extra."
				+ "FILENAME"
				, file);
		}
		if (playlistID != null)
		{
			errorIntent.putExtra(EXTRA_BASE + "PlaylistManager.extra."
				+ "PLAYLIST_ID"
				, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Tells calling context if the PlaylistManager is in the process of expanding a
	 * playlist
	 *
	 * @param c Context or subclass from whence the call to this method is made
	 * @return <code>true</code> if PlaylistManager is in the process of expanding a
	 * playlist, otherwise <code>false</code>
	 */
	static boolean isExpanding(final ContextWrapper c)
	{
		return getStatus(c)  == PlaylistManagerStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Tells calling context if the PlaylistManager is in the process of loading a
	 * playlist or in the process of expanding one
	 *
	 * @param c Context or subclass from whence the call to this method is made
	 * @return <code>true</code> if PlaylistManager is in the process of loading a
	 * playlist or expanding one, otherwise <code>false</code>
	 */
	static boolean isLoading(final ContextWrapper c)
	{
		final PlaylistManagerStatus s = getStatus(c);
		return (s  == PlaylistManagerStatus.LOADING)
			|| (s  == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Tells calling context if the PlaylistManager is in the process of saving a
	 * playlist or of expanding one
	 *
	 * @param c Context or subclass from whence the call to this method is made
	 * @return <code>true</code> if PlaylistManager is in the process of saving a
	 * playlist or of expanding one, otherwise <code>false</code>
	 */
	static boolean isSaving(final ContextWrapper c)
	{
		final PlaylistManagerStatus s = getStatus(c);
		return (s  == PlaylistManagerStatus.SAVING)
			|| (s  == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Get PlaylistManager's current status
	 *
	 * @return Status recorded in shared preferences, or {@link PlaylistManagerStatus#UNKNOWN}
	 */
	private static PlaylistManagerStatus getStatus(final ContextWrapper c)
	{
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(ACTION_BASE + "PlaylistManager"
			, Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			// valueOf throws for a name that is not a constant. Only setStatus writes this key,
			// and it always writes s.name().
			result = PlaylistManagerStatus.valueOf(prefs.getString("STATUS" /* key */
				, PlaylistManagerStatus.UNKNOWN.name() /* default value */));
		}

		return result;
	}

	/**
	 * Constructor
	 */
	public Audio66752_PlaylistManager()
	{
		// Names the worker thread.
		super("Audio66752_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts stay inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Unless saving, mark a loader that is still at work as terminated
		if (status  != PlaylistManagerStatus.SAVING)
		{
			if ((playlistLoader != null)
				&& ((playlistLoader.status == Playlist.PlaylistLoader.Status.LOADING_URL)
				|| (playlistLoader.status == Playlist.PlaylistLoader.Status.SAVING)))
			{
				playlistLoader.status = Playlist.PlaylistLoader.Status.TERMINATED_LOADING;
			}

		}

		// Cancel an expansion that is still at work
		if ((playlistExpander != null)
			&& ((playlistExpander.status == Playlist.PlaylistExpander.Status.HTTP_LOAD_NEEDED)
			|| (playlistExpander.status == Playlist.PlaylistExpander.Status.PARSING)))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((ACTION_BASE_PLAYLISTMGR + "LOAD").equals(action))
			{
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_BASE
					+ "PlaylistManager.extra."
					+ "FILENAME"
				);

				// The default of one day (86400000 ms) applies only when the extra is absent.
				// createLoadIntent always passes 0, which means no age limit.
				final long intervalToPermitCachedPlaylist = intent.getLongExtra(EXTRA_BASE
					+ "PlaylistManager.extra."
					+ "MAX_AGE_MILLISECS"
					, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename)))
				{
					final Playlist result = loadPlaylist(filename, intervalToPermitCachedPlaylist);

					// Cancellation wins even when a playlist was loaded.
					if ((cancelled)
						||
						((playlistLoader != null) && (playlistLoader.isCancelled()))
						||
						((playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null)
					{
						/*
						 * Send broadcast
						 */
						if (result != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_BASE
								+ "PlaylistManager.broadcast."
								+ "PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only by a successful load.
							currentPlaylist = result;
							loadedIntent.putExtra(EXTRA_BASE + "PlaylistManager.extra."
								+ "FILENAME"
								, filename);
							loadedIntent.putExtra(EXTRA_BASE + "PlaylistManager.extra."
								+ "PLAYLIST_ID"
								, result.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}

					}
					else
					{
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING. If the loader
						// reported an error, LOADING is still the status.
						final Intent errorIntent = new Intent();
						errorIntent.setAction(ACTION_BASE
							+ "PlaylistManager.broadcast."
							+ "PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_BASE + "PlaylistManager.extra."
							+ "STATUS"
							, status.name());
						errorIntent.putExtra(EXTRA_BASE + "PlaylistManager.extra."
							+ "FILENAME"
							, filename);
						broadcastManager.sendBroadcast(errorIntent);
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((ACTION_BASE_PLAYLISTMGR + "EXPAND").equals(action))
			{
				setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist newAudioServicePlaylist = null;
				// Expansion always starts from the static current playlist. Without one,
				// ERROR_EXPANDING is broadcast with no ids.
				final Playlist oldAudioServicePlaylist = Audio66752_PlaylistManager.currentPlaylist;

				if (oldAudioServicePlaylist != null)
				{
					boolean saveAfterExpanding = false;
					final String oldPlaylistId = oldAudioServicePlaylist.id;
					// All four array resources must be given. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesResourcesId = intent.getIntExtra(EXTRA_BASE + "PlaylistManager.extra."
						+ "FILES_RES_ID", 0);
					final int titlesResourcesId = intent.getIntExtra(EXTRA_BASE + "PlaylistManager.extra."
						+ "TITLES_RES_ID", 0);
					final int descriptionsResourcesId = intent.getIntExtra(EXTRA_BASE + "PlaylistManager.extra."
						+ "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourcesId = intent.getIntExtra(EXTRA_BASE + "PlaylistManager.extra."
						+ "TRACK_TYPES_RES_ID", 0);
					final String oldPlaylistFilename = intent.getStringExtra(EXTRA_BASE + "PlaylistManager.extra."
						+ "FILENAME"
					);
					// Only an empty filename turns saving off here. A null one still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(oldPlaylistFilename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_BASE + "PlaylistManager.extra."
							+ "SAVE_AFTER_EXPANDING", false);
					}

					// A cancelled manager does not expand; the check below reports it once.
					if (!cancelled)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(oldAudioServicePlaylist.id, oldAudioServicePlaylist.title);

							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResourcesId);
								final String[] titles = resources.getStringArray(titlesResourcesId);
								final String[] descriptions = resources.getStringArray(descriptionsResourcesId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourcesId);

								// Carry the old playlist's settings over to the expanded one
								playlistExpander.currentTrack = oldAudioServicePlaylist.currentTrack;
								playlistExpander.shuffleMode = oldAudioServicePlaylist.shuffleMode;
								playlistExpander.repeatMode = oldAudioServicePlaylist.repeatMode;
								playlistExpander.playbackPosition =
									oldAudioServicePlaylist.playbackPosition;
								playlistExpander.basePath = oldAudioServicePlaylist.basePath;
								playlistExpander.activityClassName = oldAudioServicePlaylist.activityClassName;
								playlistExpander.updateType = oldAudioServicePlaylist.updateType;

								newAudioServicePlaylist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// Checked after expanding, so a cancel that arrives during expansion discards
					// the result.
					if (cancelled || ((playlistExpander != null)
						&& (playlistExpander.isCancelled())))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (newAudioServicePlaylist != null)
					{
						setStatus(PlaylistManagerStatus.EXPANDED);

						// AudioService receives the expanded playlist before it is stored as
						// current and broadcast.
						AudioService.onPlaylistExpanded(newAudioServicePlaylist);

						if (newAudioServicePlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_BASE + "PlaylistManager.broadcast."
								+ "PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newAudioServicePlaylist;
							expandedIntent.putExtra(EXTRA_BASE + "PlaylistManager.extra."
								+ "PLAYLIST_ID"
								, newAudioServicePlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and ends at SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newAudioServicePlaylist, oldPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if ((ACTION_BASE_PLAYLISTMGR + "SAVE").equals(action))
			{
				setStatus(PlaylistManagerStatus.SAVING);
				// Saves the current playlist. If there is none, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_BASE + "PlaylistManager.extra."
					+ "FILENAME"
				));
			}
			else if ((ACTION_BASE_PLAYLISTMGR + "CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// A cancel request takes effect immediately rather than waiting in the queue
		if ((intent != null)
			&& ((ACTION_BASE_PLAYLISTMGR + "CANCEL").equals(intent.getAction())))
		{
			// Never reset in this class, so every later LOAD or EXPAND handled by this instance
			// reports cancelled.
			cancelled = true;

			if (playlistLoader != null)
			{
				playlistLoader.status = Playlist.PlaylistLoader.Status.TERMINATED_LOADING;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			// stopSelf without a start id stops the service even with intents still queued.
			// onDestroy then marks the loader terminated and cancels the expander.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
