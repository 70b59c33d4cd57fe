/*
 * Deletes files on a background thread and reports on the main thread whether every deletion
 * succeeded.
 */
package com.prilezo.spanish.audio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread whether
 * all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onComplete(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      // delete() also returns false for a file that no longer exists, so a missing path counts as
      // a failure; with no paths the result is true.
      if (!new File(path).delete())
        success = false;
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null)
      callback.onComplete(success);
  }
}
