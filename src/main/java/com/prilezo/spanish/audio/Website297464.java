/*
 * Shows one configurable web page in a WebView and decides, link by link, whether the WebView
 * loads it or another app opens it. onCreate sets up the WebView and picks the start page: a
 * navigation extra under the asset folder, then saved state, then the configured URL. The page
 * client flips pageLoading on page start and finish and drives the refresh item's action view, and
 * onCreateOptionsMenu reads the same flag so a load that began before the menu existed still
 * animates. A geolocation prompt that needs a runtime permission parks its callback and origin in
 * fields until onRequestPermissionsResult answers it with request code 1.
 */
package com.prilezo.spanish.audio;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website297464
  extends AndromoActivity
{
  /**
   * Requested together under request code 1, and onRequestPermissionsResult grants the site access
   * only if every entry is granted.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  MenuItem refreshItem;
  /**
   * When false, onCreate leaves WebView geolocation off and the chrome client denies every prompt
   * without asking the user.
   */
  private boolean geolocationEnabled = false;
  /**
   * Written by the page client on page start and finish, and read by onCreateOptionsMenu when the
   * menu is built after loading has started.
   */
  private boolean pageLoading = false;
  /**
   * When true, sms and smsto links skip their own branch in handleUrl and, like ordinary links,
   * reach the branch that opens links externally.
   */
  private boolean openLinksExternally = false;
  /**
   * Drives four WebView settings in onCreate: built-in zoom, zoom support, overview mode and wide
   * viewport.
   */
  private boolean zoomEnabled = true;
  /**
   * Holds the pending geolocation prompt between the request and onRequestPermissionsResult, which
   * clears it and geoOrigin after answering.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  WebView webView;
  private int savedIndex = -1;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * -1 means the theme is not resolved yet, so onCreate resolves it only once per instance.
   */
  int themeId = -1;
  
  // Calls a WebView lifecycle method by reflection; failures are ignored.
  private void invokeWebViewMethod(String name)
  {
    if (this.webView != null) {
      try
      {
        // Looking the method up by name means a WebView without that method is skipped silently
        // rather than failing.
        WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
      }
      catch (NoSuchMethodException e) {}
      catch (IllegalAccessException e) {}
      catch (InvocationTargetException e) {}
    }
  }
  
  /**
   * Does nothing until onCreateOptionsMenu has set refreshItem; that method repeats the call if a
   * page is already loading.
   */
  protected final void startRefreshAnimation()
  {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Website297464_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Website";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // Uses the one static checker shared by all instances, with the mode string "material".
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (this.themeId == -1) {
      this.themeId = AppModeResolver.resolve(this);
    }
    setToolbarTitle(R.string.Website297464_activity_title);
    // The instance must exist before onPause, onResume and onPageFinished call
    // CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView1));
    this.webView.setWebChromeClient(new ChromeWebChromeClient());
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new PageWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Builds the database path from the package name, for example /data/data/<package>/databases/.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // Mixed-content mode and third-party cookies exist only on Lollipop and later, so older
      // versions keep their defaults.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // With built-in zoom on, this keeps pinch zoom but hides the on-screen zoom buttons.
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // A download first goes to any app that can view the URL with its MIME type, and the external
    // opener is used only when no such activity exists.
    this.webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          Website297464.this.startActivity(intent);
          return;
        }
        catch (ActivityNotFoundException e)
        {
          ExternalLinkOpener.openUrl(Website297464.this.webView.getContext(), url);
        }
      }
    });
    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.prilezo.spanish.audio.NAVIGATION_PAGE");
    }
    if ((navigationPage != null) && (!navigationPage.equals("")))
    {
      this.webView.loadUrl("file:///android_asset/Website297464" + navigationPage);
      return;
    }
    // The history is restored only when there is no navigation extra. A first launch with neither
    // loads the URL held in the string resource.
    if (savedInstanceState != null)
    {
      this.webView.restoreState(savedInstanceState);
      return;
    }
    this.webView.loadUrl(getString(R.string.Website297464_webview_content));
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    this.refreshItem = menu.findItem(R.id.refresh);
    // Starts the animation here if onPageStarted ran before the menu existed and refreshItem was
    // still null.
    if (this.pageLoading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back walks the WebView history first and leaves the activity only when there is none.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the refresh item is handled here. Every other item goes to the base class.
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (this.webView != null) {
      this.webView.reload();
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // The base class is paused first, then the WebView is paused and cookie syncing stops;
    // onResume undoes these steps in the same order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }
  
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] permissions, int[] grantResults)
  {
    boolean granted = false;
    // Other request codes, and results that arrive with no pending prompt, are left to the base
    // class.
    if ((paramInt != 1) || (this.geoCallback == null) || (this.geoOrigin == null))
    {
      super.onRequestPermissionsResult(paramInt, permissions, grantResults);
      return;
    }
    // Access is granted only if the result array is non-empty and every entry is granted. An empty
    // array counts as a denial.
    if (grantResults.length > 0)
    {
      int i = grantResults.length;
      paramInt = 0;
      for (;;)
      {
        if (paramInt < i)
        {
          if (grantResults[paramInt] != PackageManager.PERMISSION_GRANTED) {
            break;
          }
          paramInt += 1;
          continue;
        }
        granted = true;
        break;
      }
    }
    // The false retain flag means the WebView does not remember the decision, so the site's next
    // location request prompts again.
    this.geoCallback.invoke(this.geoOrigin, granted, false);
    this.geoCallback = null;
    this.geoOrigin = null;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The WebView history goes into the same bundle that onCreate passes to restoreState.
    this.webView.saveState(outState);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }
  
  private final class ChromeWebChromeClient
    extends WebChromeClient
  {
    private ChromeWebChromeClient() {}
    
    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Raises the quota to twice the estimated size, for example an estimate of 5 MB gives 10 MB.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }
    
    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      if (!Website297464.this.geolocationEnabled)
      {
        callback.invoke(origin, false, false);
        return;
      }
      // Both the fine and the coarse location permission must be held before access is granted
      // without asking.
      if ((ContextCompat.checkSelfPermission(Website297464.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website297464.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
      {
        callback.invoke(origin, true, false);
        return;
      }
      // The callback is stored before either way of asking, so onRequestPermissionsResult can
      // answer it once the system dialog returns.
      Website297464.this.geoCallback = callback;
      Website297464.this.geoOrigin = origin;
      // If neither permission needs a rationale, the system request goes out at once. Otherwise
      // the app shows its own explanation first.
      if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website297464.this, Manifest.permission.ACCESS_FINE_LOCATION)) && (!ActivityCompat.shouldShowRequestPermissionRationale(Website297464.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
      {
        ActivityCompat.requestPermissions(Website297464.this, Website297464.locationPermissions, 1);
        return;
      }
      String permissionQuestion = Website297464.this.getString(R.string.location_permission_request);
      DialogInterface.OnClickListener permissionDialogClickListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // One listener serves both buttons. The negative button denies; the positive button
          // falls through to the permission request.
          switch (which)
          {
          default: 
            return;
          case DialogInterface.BUTTON_NEGATIVE: 
            Website297464.this.geoCallback.invoke(Website297464.this.geoOrigin, false, false);
            return;
          case DialogInterface.BUTTON_POSITIVE: 
          }
          ActivityCompat.requestPermissions(Website297464.this, Website297464.locationPermissions, 1);
        }
      };
      DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Dismissing the dialog without a button denies access, in the same way as the negative
          // button.
          Website297464.this.geoCallback.invoke(Website297464.this.geoOrigin, false, false);
        }
      };
      new AlertDialog.Builder(Website297464.this).setMessage(permissionQuestion).setPositiveButton(android.R.string.ok, permissionDialogClickListener).setNegativeButton(android.R.string.cancel, permissionDialogClickListener).setOnCancelListener(permissionCancelListener).create().show();
    }
  }
  
  private final class PageWebViewClient
    extends WebViewClient
  {
    String lastUrl = "";
    
    private PageWebViewClient() {}
    
    /**
     * Returns true when the link has been handled here and the WebView must not load it, and false
     * to let the WebView load it. The checks run in order: internal links, tel, sms, mailto, geo,
     * market, vnd.youtube, then the external mode, then about:blank, then an ordinary load. Most
     * branches record lastUrl, and the about:blank branch later uses it to retry a special link.
     */
    private boolean handleUrl(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      Uri handleableUri;
      int launchExternalApp = 0;
      // Internal links are always consumed, and a toast with the link's display string appears if
      // the opener fails.
      if (UriUtils.isInternalLink(uri))
      {
        if (!ExternalLinkOpener.open(Website297464.this, uri)) {
          Toast.makeText(Website297464.this.getApplicationContext(), Website297464.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayString(uri) }), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // tel links are turned into a dial URI and sent with ACTION_DIAL, which opens the dialer
        // without placing the call.
        handleableUri = UriFixer.fixUp(UriUtils.toDialUri(uri), 5432);
        launchIntent(Intent.ACTION_DIAL, handleableUri, R.string.dialer_not_available);
        return true;
      }
      // sms and smsto links pass the scheme to launchExternalIntent.
      if ((!Website297464.this.openLinksExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        launchExternalIntent(UriFixer.fixUp(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        handleableUri = UriFixer.fixUp(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, handleableUri, R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        handleableUri = UriFixer.fixUp(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, handleableUri, R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        handleableUri = UriFixer.fixUp(uri, 5432);
        launchIntent(Intent.ACTION_VIEW, handleableUri, R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        handleableUri = UriFixer.fixUp(uri, 5383);
        launchIntent(Intent.ACTION_VIEW, handleableUri, R.string.no_app_found_to_open_url);
        return true;
      }
      // In this mode only links that shouldStayInWebView accepts load in the WebView, and every
      // other link goes to the external opener.
      if (Website297464.this.openLinksExternally)
      {
        String handleableUrl = null;
        handleableUri = null;
        try
        {
          if (UriUtils.shouldStayInWebView(uri))
          {
            this.lastUrl = url;
            return false;
          }
          handleableUri = UriFixer.fixUp(uri);
          handleableUrl = handleableUri.toString();
          try
          {
            // A missing handler app gives a toast but still counts as handled, and lastUrl becomes
            // the fixed URL.
            ExternalLinkOpener.openUrl(view.getContext(), handleableUrl);
          }
          catch (ActivityNotFoundException e)
          {
            Toast.makeText(Website297464.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = handleableUrl;
          return true;
        }
        catch (Exception e) {}
        // The link could not be opened externally: report it and stay on the current page.
        Object[] formatArgs;
        // Reached only when shouldStayInWebView, the fix-up or the opener threw an exception other
        // than ActivityNotFoundException. If the fix-up succeeded, the toast names the fixed URI
        // and not the original one.
        if (UriUtils.shouldStayInWebView(uri))
        {
          formatArgs = new Object[] { UriUtils.trimForDisplay(UriUtils.getDisplayString(uri)) };
        }
        else
        {
          if (handleableUri != null)
          {
            Toast.makeText(Website297464.this.getApplicationContext(), Website297464.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayString(handleableUri) }), Toast.LENGTH_SHORT).show();
            this.lastUrl = handleableUrl;
            return true;
          }
          formatArgs = new Object[] { UriUtils.getDisplayString(uri) };
        }
        Toast.makeText(Website297464.this.getApplicationContext(), Website297464.this.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
        this.lastUrl = url;
        return true;
      }
      // This asset URL loads normally and leaves lastUrl unchanged.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      if ("about:blank".equalsIgnoreCase(url))
      {
        // A blank page after a special link: retry that link instead of showing the blank page.
        uri = Uri.parse(this.lastUrl);
        if (uri != null)
        {
          scheme = uri.getScheme();
          // "andromo" is in this retry list, although no earlier branch checks for that scheme by
          // name.
          if (("andromo".equals(scheme)) || ("tel".equals(scheme)) || ("mailto".equals(scheme)) || ("geo".equals(scheme)) || ("market".equals(scheme)) || ("vnd.youtube".equals(scheme)) || ("sms".equals(scheme)) || ("smsto".equals(scheme))) {
            launchExternalApp = 1;
          }
        }
        if (launchExternalApp != 0)
        {
          handleUrl(view, uri);
          return true;
        }
        // If the last link was not a special scheme, it is loaded again in place of the blank
        // page.
        view.loadUrl(this.lastUrl);
        return true;
      }
      this.lastUrl = url;
      return false;
    }
    
    /**
     * lastUrl is set before the attempt, so a failed launch is still recorded. Any exception gives
     * the generic toast and returns false.
     */
    private boolean launchExternalIntent(Uri uri, String action)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = ExternalLinkOpener.createIntent(uri, action);
        Website297464.this.startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(Website297464.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
    
    /**
     * An errorToast of 0 means a failed launch shows no message. As in launchExternalIntent,
     * lastUrl is set before the attempt.
     */
    private boolean launchIntent(String action, Uri uri, int errorToast)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        Website297464.this.startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        if (errorToast != 0) {
          Toast.makeText(Website297464.this.getApplicationContext(), errorToast, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }
    
    @Override
    public final void onLoadResource(WebView view, String url) {}
    
    @Override
    public final void onPageFinished(WebView view, String url)
    {
      // Loading ends, the refresh action view collapses, and cookies are flushed at once, so a
      // finished page's cookies survive without waiting for the next pause.
      Website297464.this.pageLoading = false;
      if (Website297464.this.refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(Website297464.this.refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }
    
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // The flag is set before the animation starts, so onCreateOptionsMenu can still start it
      // later if refreshItem is null now.
      Website297464.this.pageLoading = true;
      Website297464.this.startRefreshAnimation();
    }
    
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
    
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }
    
    /**
     * Android N and later call this request-based variant, which sends the request URI to the same
     * handleUrl.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrl(view, request.getUrl());
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is consumed without loading, and lastUrl takes that value.
      if ((url == null) || (url.equals("")))
      {
        this.lastUrl = url;
        return true;
      }
      return handleUrl(view, Uri.parse(url));
    }
  }
}
