/*
 * Runs when metadata for an item arrives. It closes the progress dialog, clears and refills the
 * owning Audio66752's track fields, calls populateTrackInfo and then prepareTrackInfo, and only
 * then opens the track info dialog and logs the event.
 */
package com.prilezo.spanish.audio;

	/**
	 * Fills the track info fields for one item from retrieved metadata, then shows dialog 2.
	 */
	final class Audio66752_MetadataCallback implements MetadataListener
	{
		/**
		 * The screen whose fields are written. It and the item are kept from construction until
		 * the callback runs.
		 */
		final Audio66752 audio;
		final AudioItem item;

		Audio66752_MetadataCallback(final Audio66752 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		/**
		 * Shows the track info dialog with the retrieved metadata
		 *
		 * @param result Retrieved metadata, or null if none
		 */
		@Override
		public final void onMetadata(final TrackMetadata result)
		{

			// Dismiss the metadata retrieval progress dialog
			audio.removeDialog(Audio66752.DIALOG_PROGRESS);
			// Cleared first so that values from a previously shown track do not carry over.
			audio.clearTrackInfo();
			audio.trackTitle = item.title;
			// With no metadata, artist, album and year are shown empty; the title and description
			// always come from the item.
			if (result != null)
			{
				audio.trackArtist = result.artist;
				audio.trackAlbum = result.album;
				audio.trackYear = result.year;
			}
			else
			{
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackYear = "";
			}
			// This path has no stream text, so that field is always empty here.
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			audio.populateTrackInfo();
			audio.showingTrackInfo = true;
			audio.prepareTrackInfo();
			// Track info dialog
			audio.showDialog(Audio66752.DIALOG_TRACK_INFO);

			// The MediaMetadata label tells this path apart from the fallback's label in
			// analytics.
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

		}
	}
