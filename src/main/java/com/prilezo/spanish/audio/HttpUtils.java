/*
 * Opens HTTP GET connections, checks their content type, and streams a response body to a file,
 * reporting size and progress to a ProgressListener that can cancel. openConnection only
 * configures the connection; the content type check and download both send the request if it
 * hasn't been sent yet. download disconnects at the end in every case, so it has to be the last
 * call on a connection.
 */
package com.prilezo.spanish.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
final class HttpUtils {
  /**
   * Told of a download's size and progress, and asked after each read whether to stop.
   */
  interface ProgressListener {
    /**
     * Size in bytes of the read buffer; asked after setTotalBytes.
     */
    int getBufferSize();

    /**
     * Told the bytes read so far after each read; returning true cancels the download.
     */
    boolean onProgress(long progressBytes);

    /**
     * Told the length the server announces, or -1 when it announces none.
     */
    void setTotalBytes(long totalBytes);
  }

  private HttpUtils() {
  }

  /**
   * Opens a GET connection that follows redirects, with the given Accept header and user agent
   * where they are not null, and the connect and read timeouts in milliseconds. Nothing is sent
   * until the connection's response is first asked for.
   */
  static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                          int connectTimeout, int readTimeout) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // HttpURLConnection follows redirects only within the same protocol; a redirect from http to
    // https is returned as is.
    connection.setInstanceFollowRedirects(true);
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    if (acceptHeader != null)
      connection.setRequestProperty("Accept", acceptHeader);
    if (userAgent != null)
      connection.setRequestProperty("User-Agent", userAgent);
    return connection;
  }

  /**
   * True when the response's content type is one of the given types, compared without its
   * parameters and ignoring case: "text/html; charset=utf-8" matches "text/html".
   */
  static boolean hasUnacceptableContentType(HttpURLConnection connection,
                                            Collection<String> unacceptableTypes) {
    String contentType = connection.getContentType();
    // A response with no Content-Type header counts as acceptable.
    if (contentType == null)
      return false;
    int semicolon = contentType.indexOf(';');
    if (semicolon >= 0)
      contentType = contentType.substring(0, semicolon);
    contentType = contentType.trim();
    for (String type : unacceptableTypes) {
      if (contentType.equalsIgnoreCase(type))
        return true;
    }
    return false;
  }

  /**
   * Writes the response body to file, telling the listener the total and the progress after each
   * read. An error status throws (FileNotFoundException for 404 and 410, IOException otherwise).
   * When the listener cancels, or reading or writing fails once the file is open, the partial file
   * is deleted, so that a later request never takes it for a finished download.
   */
  static void download(HttpURLConnection connection, File file, ProgressListener listener)
      throws IOException {
    boolean complete = false;
    InputStream in = null;
    OutputStream out = null;
    try {
      in = connection.getInputStream();
      // -1 when the length is unknown, as with chunked responses.
      listener.setTotalBytes(connection.getContentLength());
      out = new FileOutputStream(file);
      byte[] buffer = new byte[listener.getBufferSize()];
      long progressBytes = 0;
      boolean cancelled = false;
      int count;
      // The cancel flag is tested before the next read, so nothing more is read or written once
      // the listener returns true.
      while (!cancelled && (count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
        progressBytes += count;
        cancelled = listener.onProgress(progressBytes);
      }
      // Stays false when an exception leaves the loop, which marks the file for deletion below.
      complete = !cancelled;
    }
    finally {
      if (in != null)
        in.close();
      if (out != null)
        out.close();
      // Done in every case, so the connection can't be used after download returns.
      connection.disconnect();
      // A non-null out means the file was created; a failure before that leaves nothing to delete.
      if (!complete && out != null)
        file.delete();
    }
  }
}
