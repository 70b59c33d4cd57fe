/*
 * Downloads one URL per queued request intent to a file, on the IntentService worker thread,
 * holding a Wi-Fi lock while it does. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR as local broadcasts that copy the request's extras and add the source URL. Cancel intents
 * are handled in onStartCommand and never reach the queue. They set the shared cancelled flags
 * that the worker reads through the progress listener and after downloadFile returns. currentUrl
 * and timestamp identify the running download, so a cancel only hits a matching request that is
 * not older than it.
 */
package com.prilezo.spanish.audio;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
  /**
   * Volatile because the worker thread writes these in onHandleIntent while onStartCommand and
   * onDestroy read or set them on the main thread.
   */
  private volatile String currentUrl;
  private volatile long timestamp;
  private volatile boolean cancelled;
  LocalBroadcastManager broadcastManager;
  /**
   * Replaced for each download, and it keeps its own cancelled flag, which is set together with
   * the service's flag.
   */
  DownloadProgressListener listener;

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Returns the written file, returns the existing file untouched when overwrite is false, and
   * returns null for a null url or path or after an IOException, which it reports as ERROR. An
   * undeterminable filename throws IllegalArgumentException before the try, so it is not caught
   * here.
   */
  private File downloadFile(String url, String path, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent intent)
  {
    if(url == null || path == null) return null;
    File file = new File(path);
    // A directory path gets a file name guessed from the URL, e.g. a URL ending in /a/track.mp3
    // saves as track.mp3 inside that directory.
    if(file.isDirectory())
    {
      String guessed = URLUtil.guessFileName(url, null, null);
      if(guessed == null)
      {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      file = new File(file, guessed);
    }
    // An existing file is kept without a DOWNLOADING broadcast or network access, and
    // onHandleIntent then reports it as DOWNLOADED.
    if(!overwrite && file.exists()) return file;
    final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    //noinspection ConstantConditions
    WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    try
    {
      if(wifiLock != null)
      {
        // Not reference-counted, so the single release in finally frees the lock however many
        // times it was acquired.
        wifiLock.setReferenceCounted(false);
        try
        {
          wifiLock.acquire();
        }
        catch(UnsupportedOperationException e1)
        {
          // A device that refuses the lock only has the error logged, and the download goes ahead
          // without it.
          e1.printStackTrace();
        }
      }
      String absolutePath = file.getAbsolutePath();
      Intent broadcastIntentDownloading = new Intent();
      broadcastIntentDownloading.setAction("com.prilezo.spanish.audio.FileDownloader.broadcast.DOWNLOADING");
      broadcastIntentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
      if(intent != null)
      {
        broadcastIntentDownloading.putExtras(intent.getExtras());
      }
      broadcastIntentDownloading.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", url);
      broadcastIntentDownloading.putExtra("com.prilezo.spanish.audio.extra.TO_PATH", absolutePath);
      broadcastManager.sendBroadcast(broadcastIntentDownloading);
      listener = new DownloadProgressListener(url, new Intent(intent));
      if(url == null)
      {
        throw new IllegalArgumentException("spec cannot be null");
      }
      HttpURLConnection connection = HttpUtils.openConnection(url, acceptHeader, null, 30000, 60000);
      if(connection != null)
      {
        // FileNotFoundException is an IOException, so an unacceptable content type ends in the
        // catch below: an ERROR broadcast with this message and a null result.
        if(unacceptableContentTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableContentTypes))
        {
          throw new FileNotFoundException("Unacceptable content-type.");
        }
        // The listener reports progress while the body is written to the file, and its onProgress
        // result carries the cancel flag back to the copy loop.
        HttpUtils.download(connection, file, listener);
      }
    }
    catch(IOException e)
    {
      e.printStackTrace();
      broadcastError(url, e.getMessage(), intent);
      return null;
    }
    finally
    {
      // Runs on every exit from the try, including success, IOException and the spec check above.
      if(wifiLock != null && wifiLock.isHeld())
      {
        wifiLock.release();
      }
    }
    return file;
  }

  private void broadcastCancelled(String url, Intent intent)
  {
    Intent broadcastIntentCancelled = new Intent();
    broadcastIntentCancelled.setAction("com.prilezo.spanish.audio.FileDownloader.broadcast.CANCELLED");
    broadcastIntentCancelled.addCategory(Intent.CATEGORY_DEFAULT);
    if(intent != null)
    {
      broadcastIntentCancelled.putExtras(intent.getExtras());
    }
    broadcastIntentCancelled.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", url);
    broadcastManager.sendBroadcast(broadcastIntentCancelled);
  }

  private void broadcastError(String url, String error, Intent intent)
  {
    Intent broadcastIntentError = new Intent();
    broadcastIntentError.setAction("com.prilezo.spanish.audio.FileDownloader.broadcast.ERROR");
    broadcastIntentError.addCategory(Intent.CATEGORY_DEFAULT);
    if(intent != null)
    {
      broadcastIntentError.putExtras(intent.getExtras());
    }
    broadcastIntentError.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", url);
    broadcastIntentError.putExtra("com.prilezo.spanish.audio.extra.ERROR_MESSAGE", error);
    broadcastManager.sendBroadcast(broadcastIntentError);
  }

  @Override
  public void onDestroy()
  {
    // Sets both flags, so an in-flight download reports no more progress once the service is being
    // destroyed.
    cancelled = true;
    if(listener != null)
    {
      listener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    currentUrl = intent.getStringExtra("com.prilezo.spanish.audio.extra.FROM_URI");
    // A cancel stops only the download it was for; the queued ones start uncancelled.
    cancelled = false;
    // 0 when the request has no timestamp, which turns off the staleness check in onStartCommand.
    timestamp = intent.getLongExtra("com.prilezo.spanish.audio.extra.TIMESTAMP", 0);
    String path = intent.getStringExtra("com.prilezo.spanish.audio.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.prilezo.spanish.audio.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.prilezo.spanish.audio.extra.UNACCEPTABLE_MIME_TYPES");
    // A missing overwrite extra means overwrite.
    boolean overwrite = intent.getBooleanExtra("com.prilezo.spanish.audio.extra.OVERWRITE", true);
    if(currentUrl == null || path == null)
    {
      broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
      return;
    }
    File file = downloadFile(currentUrl, path, acceptHeader, unacceptableContentTypes, overwrite, intent);
    // A cancelled download ends with CANCELLED even if downloadFile returned a file.
    if (cancelled)
    {
      broadcastCancelled(currentUrl, intent);
      return;
    }
    // A null file means downloadFile has already broadcast ERROR.
    if (file != null)
    {
      String url = currentUrl;
      String toPath = file.getAbsolutePath();

      Intent broadcastIntentDownloaded = new Intent();
      broadcastIntentDownloaded.setAction("com.prilezo.spanish.audio.FileDownloader.broadcast.DOWNLOADED");
      broadcastIntentDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null)
      {
        broadcastIntentDownloaded.putExtras(intent.getExtras());
      }
      broadcastIntentDownloaded.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", url);
      broadcastIntentDownloaded.putExtra("com.prilezo.spanish.audio.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(broadcastIntentDownloaded);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      String action = intent.getAction();
      if(action != null && action.equals("com.prilezo.spanish.audio.FileDownloader.action.CANCEL"))
      {
        String url = intent.getStringExtra("com.prilezo.spanish.audio.extra.FROM_URI");
        long cancelTimestamp = intent.getLongExtra("com.prilezo.spanish.audio.extra.TIMESTAMP", 0);
        // ignore a cancel request for this url that is older than the current download (if there is a timestamp)
        boolean cancelRelevant = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
        // A null URL cancels whatever is running, and an empty URL never matches. Any other URL
        // must equal currentUrl and be relevant: with a download stamped 200, a cancel stamped 150
        // is ignored, while 200, 250 or 0 cancels it.
        if(url == null || (url.length() > 0 && url.equals(currentUrl) && cancelRelevant))
        {
          cancelled = true;
          if(listener != null)
          {
            listener.cancelled = true;
          }
          broadcastCancelled(currentUrl, intent);
        }
        // Not passed on to the queue, where onHandleIntent would take it for a download request.
        return START_NOT_STICKY;
      }
    }
    // Every other intent goes to the IntentService queue and, in turn, to onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Turns each progress callback of one download into a PROGRESS broadcast carrying the bytes so
   * far and the total.
   */
  private final class DownloadProgressListener implements HttpUtils.ProgressListener
  {
    private String url;
    private Intent intent;
    private long totalBytes;
    boolean cancelled;

    DownloadProgressListener(String url, Intent intent)
    {
      this.url = url;
      this.intent = intent;
    }

    /**
     * Before setTotalBytes, totalBytes is 0 and this gives 2097152. A 100 MB body gives 5% =
     * 5242880, while 10 MB gives 524288 and so stays at 2097152.
     */
    @Override
    public final int getBufferSize()
    {
      // buffer size in bytes is the larger of 5% of totalbytes or 2MB
      return Math.max((int) (totalBytes * 0.05), 2097152);
    }

    @Override
    public final boolean onProgress(long progressBytes)
    {
      if(!cancelled)
      {
        Intent broadcastIntentProgress = new Intent();
        broadcastIntentProgress.setAction("com.prilezo.spanish.audio.FileDownloader.broadcast.PROGRESS");
        broadcastIntentProgress.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
        {
          broadcastIntentProgress.putExtras(intent.getExtras());
        }
        broadcastIntentProgress.putExtra("com.prilezo.spanish.audio.extra.FROM_URI", url);
        broadcastIntentProgress.putExtra("com.prilezo.spanish.audio.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntentProgress.putExtra("com.prilezo.spanish.audio.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntentProgress);
      }
      // Once cancelled, no broadcast is sent and true is returned to the caller.
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes)
    {
      // Until this is called, progress broadcasts carry a total of 0.
      this.totalBytes = totalBytes;
    }
  }
}
