package com.prilezo.spanish.audio;

import android.os.AsyncTask;

/**
 * A background fetch of a track's info. Audio66752 keeps the running one so that cancelling the
 * progress dialog, or leaving the screen, can stop it; a cancelled task calls no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
