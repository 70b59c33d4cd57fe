/*
 * Runnable that shows the track info dialog for an item whose metadata could not be read. It uses
 * only the item's own texts and logs this path under its own analytics label.
 */
package com.prilezo.spanish.audio;

	/**
	 * Fallback when metadata cannot be read: only the item's title and description are shown, and
	 * every other field stays empty.
	 */
	final class Audio66752_TrackInfoFallback implements Runnable
	{
		final Audio66752 audio;
		final AudioItem item;

		Audio66752_TrackInfoFallback(final Audio66752 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		/**
		 * Shows the track info dialog without retrieved metadata
		 */
		@Override
		public final void run()
		{

			// Dismiss the metadata retrieval progress dialog
			audio.removeDialog(Audio66752.DIALOG_PROGRESS);
			audio.clearTrackInfo();
			// Here prepareTrackInfo runs before the fields are set, whereas the metadata path
			// calls it after populateTrackInfo.
			audio.prepareTrackInfo();
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			audio.populateTrackInfo();
			// Marked as showing before showDialog, in the same way as on the metadata path.
			audio.showingTrackInfo = true;
			// Track info dialog
			audio.showDialog(Audio66752.DIALOG_TRACK_INFO);

			// The label tells this fallback apart from the metadata path in analytics.
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

		}
	}
