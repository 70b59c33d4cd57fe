/*
 * Connects AudioInfoRetriever.Callback to one Audio66752 screen for one item. A result is passed
 * to showTrackInfo, and the URLs of certain failed queries are stored in the screen's lastBadHtml.
 */
package com.prilezo.spanish.audio;

/**
 * Callback for one item: shows its track info once retrieved, and keeps the URL of a failed query.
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
		// The item is the one given at construction; it is not read from the screen when the
		// result arrives.
		audio.showTrackInfo(item, result);

	}

	/**
	 * Handle an error reported while retrieving the audio info
	 *
	 * @param url        The URL whose query failed
	 * @param statusCode Status code
	 */
	@Override
	public final void onError(final String url, final int statusCode)
	{
		// Keep the URL for these status codes so that it isn't queried again
		switch (statusCode)
		{
		// Any other status code is ignored and leaves lastBadHtml unchanged.
		case ShoutcastInfoTask.STATUS_BAD_HTML:
			audio.lastBadHtml = url;
			break;
		case ShoutcastInfoTask.STATUS_NOT_READ:
			audio.lastBadHtml = url;
			break;
		}

	}
}
