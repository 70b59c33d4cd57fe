package com.prilezo.spanish.audio;

/**
 * Callback for one item: shows its track info once retrieved, and keeps error text for later
 * viewing.
 */
final class Audio66752_StreamInfoCallback implements AudioInfoRetriever.Callback
{
	final Audio66752 audio;
	final AudioItem item;

	Audio66752_StreamInfoCallback(final Audio66752 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows the retrieved track info
	 *
	 * @param result Retrieved audio info
	 */
	@Override
	public final void onAudioInfo(final TrackInfo result)
	{
		audio.showTrackInfo(item, result);

	}

	/**
	 * Handle an error reported while retrieving the audio info
	 *
	 * @param msg        Error message
	 * @param statusCode Status code
	 */
	@Override
	public final void onError(final String msg, final int statusCode)
	{
		// Keep the message for these status codes so that the user can view it
		switch (statusCode)
		{
		// Any other status code is ignored and leaves lastBadHtml unchanged.
		case -3:
			audio.lastBadHtml = msg;
			break;
		case -1:
			audio.lastBadHtml = msg;
			break;
		}

	}
}
