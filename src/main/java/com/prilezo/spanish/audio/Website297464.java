package com.prilezo.spanish.audio;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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
   * Both permissions are requested together with request code 1, which onRequestPermissionsResult
   * matches to pick up a pending geolocation prompt.
   */
  private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  MenuItem refreshItem;
  private boolean geolocationEnabled = false;
  private boolean pageLoading = false;
  private boolean openLinksExternally = false;
  private boolean zoomEnabled = true;
  /**
   * The prompt callback and origin are kept only while a runtime permission request or rationale
   * dialog is pending; both are cleared once the result is delivered.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  WebView webView;
  private int savedIndex = -1;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  int themeId = -1;
  
  // Calls a WebView lifecycle method by reflection; failures are ignored.
  private void invokeWebViewMethod(String paramString)
  {
    if (this.webView != null) {
      try
      {
        WebView.class.getMethod(paramString, new Class[0]).invoke(this.webView, new Object[0]);
      }
      catch (NoSuchMethodException localNoSuchMethodException) {}
      catch (IllegalAccessException localIllegalAccessException) {}
      catch (InvocationTargetException localInvocationTargetException) {}
    }
  }
  
  protected final void invalidateRefreshItem()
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
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // The theme is resolved only once per instance; a value already set is kept.
    if (this.themeId == -1) {
      this.themeId = AppModeResolver.resolve(this);
    }
    setToolbarTitle(R.string.Website297464_activity_title);
    // createInstance must run before the getInstance calls in onPause, onResume and
    // onPageFinished.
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
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // The mixed content and third-party cookie calls exist only from API 21, so older devices skip
    // them.
    if (Build.VERSION.SDK_INT >= 21)
    {
      this.webView.getSettings().setMixedContentMode(2);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Every zoom-related setting follows zoomEnabled. On-screen zoom buttons stay hidden, so zoom
    // is by pinch only.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    this.webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public final void onDownloadStart(String paramAnonymousString1, String paramAnonymousString2, String paramAnonymousString3, String paramAnonymousString4, long paramAnonymousLong)
      {
        // Downloads are handed to an app that views the URL with its MIME type. If no app handles
        // it, the URL opens in the browser.
        Intent localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setDataAndType(Uri.parse(paramAnonymousString1), paramAnonymousString4);
        try
        {
          Website297464.this.startActivity(localIntent);
          return;
        }
        catch (ActivityNotFoundException localActivityNotFoundException)
        {
          ExternalLinkOpener.openUrl(Website297464.this.webView.getContext(), paramAnonymousString1);
        }
      }
    });
    String str = "";
    Intent localIntent = getIntent();
    if (localIntent != null) {
      str = localIntent.getStringExtra("com.prilezo.spanish.audio.NAVIGATION_PAGE");
    }
    if ((str != null) && (!str.equals("")))
    {
      this.webView.loadUrl("file:///android_asset/Website297464" + str);
      return;
    }
    // Saved WebView state is restored only when no page extra was given; otherwise the configured
    // start URL is loaded.
    if (paramBundle != null)
    {
      this.webView.restoreState(paramBundle);
      return;
    }
    this.webView.loadUrl(getString(R.string.Website297464_webview_content));
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, paramMenu);
    this.refreshItem = paramMenu.findItem(R.id.refresh);
    // The menu can be built after a load has started, so the loading state is applied to the
    // refresh item here.
    if (this.pageLoading) {
      invalidateRefreshItem();
    }
    return super.onCreateOptionsMenu(paramMenu);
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
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    // Key code 4 is Back: it walks the WebView history first and leaves the activity only when
    // there is none.
    if ((paramInt == 4) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(paramInt, paramKeyEvent);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    if (paramMenuItem.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    if (this.webView != null) {
      this.webView.reload();
    }
    // The refresh item is consumed even when there is no WebView to reload.
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }
  
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    boolean bool = false;
    // Only request code 1 with a pending prompt is handled here; anything else goes to the
    // superclass.
    if ((paramInt != 1) || (this.geoCallback == null) || (this.geoOrigin == null))
    {
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      return;
    }
    // Access is granted only if the result array is non-empty and every entry is 0 (granted). An
    // empty array counts as a denial.
    if (paramArrayOfInt.length > 0)
    {
      int i = paramArrayOfInt.length;
      paramInt = 0;
      for (;;)
      {
        if (paramInt < i)
        {
          if (paramArrayOfInt[paramInt] != 0) {
            break;
          }
          paramInt += 1;
          continue;
        }
        bool = true;
        break;
      }
    }
    // The decision is not retained, so the page is asked again next time. The pending state is
    // cleared so that a later result is not applied twice.
    this.geoCallback.invoke(this.geoOrigin, bool, false);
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
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    this.webView.saveState(paramBundle);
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
    public final void onExceededDatabaseQuota(String paramString1, String paramString2, long paramLong1, long paramLong2, long paramLong3, WebStorage.QuotaUpdater paramQuotaUpdater)
    {
      // The new quota is twice the estimated database size; for example, an estimate of 5 MB
      // allows 10 MB.
      paramQuotaUpdater.updateQuota(2L * paramLong2);
    }
    
    @Override
    public final void onGeolocationPermissionsShowPrompt(String paramString, GeolocationPermissions.Callback paramCallback)
    {
      // With geolocation disabled, every page request is refused without asking the user.
      if (!Website297464.this.geolocationEnabled)
      {
        paramCallback.invoke(paramString, false, false);
        return;
      }
      if ((ContextCompat.checkSelfPermission(Website297464.this, "android.permission.ACCESS_FINE_LOCATION") == 0) && (ContextCompat.checkSelfPermission(Website297464.this, "android.permission.ACCESS_COARSE_LOCATION") == 0))
      {
        paramCallback.invoke(paramString, true, false);
        return;
      }
      // Stored here so that onRequestPermissionsResult or the dialog can answer the prompt later.
      Website297464.this.geoCallback = paramCallback;
      Website297464.this.geoOrigin = paramString;
      // The rationale dialog is shown if either permission needs it; otherwise the system request
      // goes out straight away.
      if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website297464.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Website297464.this, "android.permission.ACCESS_COARSE_LOCATION")))
      {
        ActivityCompat.requestPermissions(Website297464.this, Website297464.locationPermissions, 1);
        return;
      }
      String str = Website297464.this.getString(R.string.location_permission_request);
      DialogInterface.OnClickListener localObject = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          // One listener serves both buttons. -2 is the negative button and denies; -1 is the
          // positive button and falls through to the permission request.
          switch (paramAnonymousInt)
          {
          default: 
            return;
          case -2: 
            Website297464.this.geoCallback.invoke(Website297464.this.geoOrigin, false, false);
            return;
          case -1: 
          }
          ActivityCompat.requestPermissions(Website297464.this, Website297464.locationPermissions, 1);
        }
      };
      DialogInterface.OnCancelListener local2 = new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Website297464.this.geoCallback.invoke(Website297464.this.geoOrigin, false, false);
        }
      };
      new AlertDialog.Builder(Website297464.this).setMessage(str).setPositiveButton(android.R.string.ok, localObject).setNegativeButton(android.R.string.cancel, localObject).setOnCancelListener(local2).create().show();
    }
  }
  
  private final class PageWebViewClient
    extends WebViewClient
  {
    /**
     * This is the last URL handled or handed off. A later about:blank load retries it.
     */
    String lastUrl = "";
    
    private PageWebViewClient() {}
    
    /**
     * Returns true when the WebView must not load the URI itself. The order of the checks matters:
     * internal links first, then special schemes, then the external-links mode.
     */
    private boolean handleUrl(WebView paramWebView, Uri paramUri)
    {
      String str4 = paramUri.getScheme();
      String str1 = paramUri.toString();
      Uri localObject;
      int i = 0;
      if (UriUtils.isInternalLink(paramUri))
      {
        if (!ExternalLinkOpener.open(Website297464.this, paramUri)) {
          Toast.makeText(Website297464.this.getApplicationContext(), Website297464.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayString(paramUri) }), 0).show();
        }
        this.lastUrl = paramUri.toString();
        return true;
      }
      if ("tel".equals(str4))
      {
        localObject = UriFixer.fixUp(UriUtils.toDialUri(paramUri), 5432);
        launchIntent("android.intent.action.DIAL", localObject, R.string.dialer_not_available);
        return true;
      }
      // sms and smsto are routed here only when links stay in the app; in external mode they reach
      // the external branch below.
      if ((!Website297464.this.openLinksExternally) && (("sms".equals(str4)) || ("smsto".equals(str4))))
      {
        launchExternalIntent(UriFixer.fixUp(paramUri, 5432), str4);
        return true;
      }
      if ("mailto".equals(str4))
      {
        localObject = UriFixer.fixUp(paramUri, 5418);
        launchIntent("android.intent.action.VIEW", localObject, R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(str4))
      {
        localObject = UriFixer.fixUp(paramUri, 5418);
        launchIntent("android.intent.action.VIEW", localObject, R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(str4))
      {
        localObject = UriFixer.fixUp(paramUri, 5432);
        launchIntent("android.intent.action.VIEW", localObject, R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(str4))
      {
        localObject = UriFixer.fixUp(paramUri, 5383);
        launchIntent("android.intent.action.VIEW", localObject, R.string.no_app_found_to_open_url);
        return true;
      }
      // In external mode, only URIs that shouldStayInWebView accepts load in the WebView; all
      // others open in the browser.
      if (Website297464.this.openLinksExternally)
      {
        String str2 = null;
        localObject = null;
        try
        {
          if (UriUtils.shouldStayInWebView(paramUri))
          {
            this.lastUrl = str1;
            return false;
          }
          localObject = UriFixer.fixUp(paramUri);
          str2 = localObject.toString();
          try
          {
            ExternalLinkOpener.openUrl(paramWebView.getContext(), str2);
          }
          catch (ActivityNotFoundException localActivityNotFoundException)
          {
            Toast.makeText(Website297464.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
          }
          this.lastUrl = str2;
          return true;
        }
        catch (Exception localException) {}
        // The link could not be opened externally: report it and stay on the current page.
        Object[] arrayOfObject;
        if (UriUtils.shouldStayInWebView(paramUri))
        {
          arrayOfObject = new Object[] { UriUtils.trimForDisplay(UriUtils.getDisplayString(paramUri)) };
        }
        else
        {
          if (localObject != null)
          {
            Toast.makeText(Website297464.this.getApplicationContext(), Website297464.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayString(localObject) }), 0).show();
            this.lastUrl = str2;
            return true;
          }
          arrayOfObject = new Object[] { UriUtils.getDisplayString(paramUri) };
        }
        Toast.makeText(Website297464.this.getApplicationContext(), Website297464.this.getString(R.string.failed_to_open_url, arrayOfObject), 0).show();
        this.lastUrl = str1;
        return true;
      }
      // This asset URL loads in the WebView without becoming lastUrl.
      if ("file:///android_asset/webkit/".equals(str1)) {
        return false;
      }
      if ("about:blank".equalsIgnoreCase(str1))
      {
        // A blank page after a special link: retry that link instead of showing the blank page.
        paramUri = Uri.parse(this.lastUrl);
        if (paramUri != null)
        {
          str4 = paramUri.getScheme();
          // If lastUrl used a scheme handed to another app, it is dispatched again rather than
          // reloaded in the WebView.
          if (("andromo".equals(str4)) || ("tel".equals(str4)) || ("mailto".equals(str4)) || ("geo".equals(str4)) || ("market".equals(str4)) || ("vnd.youtube".equals(str4)) || ("sms".equals(str4)) || ("smsto".equals(str4))) {
            i = 1;
          }
        }
        if (i != 0)
        {
          handleUrl(paramWebView, paramUri);
          return true;
        }
        paramWebView.loadUrl(this.lastUrl);
        return true;
      }
      // Ordinary URLs load in the WebView and become the retry target.
      this.lastUrl = str1;
      return false;
    }
    
    private boolean launchExternalIntent(Uri paramUri, String paramString)
    {
      // lastUrl is set before launching, so it is updated even when no app can handle the URI.
      this.lastUrl = paramUri.toString();
      try
      {
        Intent localIntent = ExternalLinkOpener.createIntent(paramUri, paramString);
        Website297464.this.startActivity(localIntent);
        return true;
      }
      catch (Exception localException)
      {
        Toast.makeText(Website297464.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
      }
      return false;
    }
    
    /**
     * Returns whether an activity was started. A message id of 0 suppresses the failure toast.
     */
    private boolean launchIntent(String paramString, Uri paramUri, int paramInt)
    {
      this.lastUrl = paramUri.toString();
      try
      {
        Intent localIntent = new Intent(paramString, paramUri);
        Website297464.this.startActivity(localIntent);
        return true;
      }
      catch (Exception localException)
      {
        if (paramInt != 0) {
          Toast.makeText(Website297464.this.getApplicationContext(), paramInt, 0).show();
        }
      }
      return false;
    }
    
    @Override
    public final void onLoadResource(WebView paramWebView, String paramString) {}
    
    @Override
    public final void onPageFinished(WebView paramWebView, String paramString)
    {
      // This clears the loading state set in onPageStarted, and cookies are synced after every
      // finished page.
      Website297464.this.pageLoading = false;
      if (Website297464.this.refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(Website297464.this.refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }
    
    @Override
    public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
    {
      // The flag lets onCreateOptionsMenu update a refresh item created after the load began.
      Website297464.this.pageLoading = true;
      Website297464.this.invalidateRefreshItem();
    }
    
    @Override
    public final void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2) {}
    
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView paramWebView, String paramString)
    {
      return super.shouldInterceptRequest(paramWebView, paramString);
    }
    
    @Override
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView paramWebView, WebResourceRequest paramWebResourceRequest)
    {
      // This overload exists only from API 24. Both overloads share handleUrl so the routing stays
      // the same.
      return handleUrl(paramWebView, paramWebResourceRequest.getUrl());
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
    {
      // A null or empty URL is swallowed, and it still replaces lastUrl.
      if ((paramString == null) || (paramString.equals("")))
      {
        this.lastUrl = paramString;
        return true;
      }
      return handleUrl(paramWebView, Uri.parse(paramString));
    }
  }
}
