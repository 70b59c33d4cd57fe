package com.prilezo.spanish.audio;

	/**
	 * Fills the track info fields for one item from retrieved metadata, then shows dialog 2.
	 */
	final class Audio66752_MetadataCallback implements MetadataListener
	{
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
			audio.removeDialog(3);
			// Cleared first so that values from a previously shown track do not carry over.
			audio.clearTrackInfo();
			final Audio66752 outerA = audio;
			outerA.trackTitle = item.title;
			// With no metadata, artist, album and year are shown empty; the title and description
			// always come from the item.
			if (result != null)
			{
				outerA.trackArtist = result.artist;
				outerA.trackAlbum = result.album;
				outerA.trackYear = result.year;
			}
			else
			{
				outerA.trackArtist = "";
				outerA.trackAlbum = "";
				outerA.trackYear = "";
			}
			outerA.trackShoutcast = "";
			outerA.trackDescription = item.description;
			audio.populateTrackInfo();
			outerA.showingTrackInfo = true;
			audio.prepareTrackInfo();
			// Track info dialog
			audio.showDialog(2);

			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

		}
	}
