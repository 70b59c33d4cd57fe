/*
 * Ends a track info lookup that failed completely. The Audio66752 screen owns the dialog and also
 * serves as the toast's Context.
 */
package com.prilezo.spanish.audio;

import android.widget.Toast;

	/**
	 * Used when no track info is available at all: drops progress dialog 3 and tells the user with
	 * a toast.
	 */
	final class Audio66752_NoTrackInfoToast implements Runnable
	{
		/**
		 * The screen is both the owner of the progress dialog and the Context of the toast.
		 */
		final Audio66752 audio;

		Audio66752_NoTrackInfoToast(final Audio66752 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			// Dismiss the metadata retrieval progress dialog
			audio.removeDialog(Audio66752.DIALOG_PROGRESS);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
