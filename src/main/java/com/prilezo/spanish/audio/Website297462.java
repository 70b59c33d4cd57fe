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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

/**
 * The activity for website
 */
public class Website297462 extends AndromoActivity {

    /**
     * -1 means not yet resolved. onCreate fills it once from AppModeResolver.
     */
    int appMode = -1;

    /**
     * A MenuItem to hold reference to refresh menu option, allowing it to be animated when needed.
     */
    MenuItem refreshItem;

    /**
     * The webview itself.
     */
    WebView webView;

    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    private int lastState=-1;

    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    private boolean useExternalHandler = false;
    /**
     * Lets a menu created while a page is still loading start the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * When false, geolocation prompts from pages are denied at once and the WebView setting is not
     * turned on.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds an unanswered geolocation prompt while the runtime permission request is pending. Both
     * fields are cleared once the result arrives.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name. If it is absent or throws, nothing
     * happens and no error reaches the caller.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch(NoSuchMethodException e) {
                // Method not available on this API level
            } catch(IllegalAccessException e) {
                // Cannot access method
            } catch(InvocationTargetException e) {
                // Method threw exception
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website297462_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is starting.  This is where most initialization
     * should go: calling {@link #setContentView(int)} to inflate the
     * activity's UI, using {@link #findViewById} to programmatically interact
     * with widgets in the UI, calling
     * {@link #managedQuery(android.net.Uri, String[], String, String[], String)} to retrieve
     * cursors for data being displayed, etc.
     * <p>You can call {@link #finish} from within this function, in
     * which case onDestroy() will be immediately called without any of the rest
     * of the activity lifecycle ({@link #onStart}, {@link #onResume},
     * {@link #onPause}, etc) executing.</p>
     * <p>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</p>
     *
     * @param savedInstanceState we have previously frozen its contents in
     *                           {@link #onSaveInstanceState(Bundle)}.
     * @see #onStart
     * @see #onSaveInstanceState(Bundle)
     * @see #onPause
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved only on the first creation of this instance.
        if (appMode == -1) {
            appMode = AppModeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Website297462_activity_title);

        // Initialize cookie manager for older API levels
        CookieSyncManager.createInstance(this);
        /* Force route all clicks from this webview through our own custom WebViewClient class, so that we may
         * better control what does what. If overriding URL loading, we may, for example, open YouTube URLs in
         * native app, while remaining in WebView for same site.
         */
        webView = (WebView) findViewById(R.id.webView1);

        // Set up event handling for browser chrome events
        final ChromeEventClient chromeClient = new ChromeEventClient();
        webView.setWebChromeClient(chromeClient);

        // Enable Geolocation
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Set up client that will manage navigation related events
        final UrlLoadingClient urlClient = new UrlLoadingClient();
        webView.setWebViewClient(urlClient);

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable HTML5 Storage
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content and third party cookies on Lollipop and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both settings exist only from API 21. Mixed content follows the compatibility mode,
            // and third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Set up plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable zoom-in if set so in options
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and wide viewport follow zoomEnabled. With zoom off, pages are laid out at
        // the view's width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to another app by URL and MIME type. If no app takes that pair, the bare
        // URL is opened instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch(ActivityNotFoundException e) {
                    ExternalLinkOpener.openUrl(webView.getContext(), url);
                }
            }
        });

        /* There are multiple ways to load pages in this activity. Here we check if a page should be loaded
         * via URL, and if so, load that. Otherwise, if we're not starting fresh after activity was killed,
         * load previously saved state.
         */
        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent; the check below covers that.
            navigationPage = intent.getStringExtra("com.prilezo.spanish.audio.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Website297462" + navigationPage);
        } else if (savedInstanceState != null) {
            // Activity was killed by android or rotated. Restore previous activity state
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website297462_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // refreshItem stays null until the menu exists, which is why the animation calls check it.
        refreshItem = menu.findItem(R.id.refresh);

        // The page may have started loading before the menu was created, so the animation is
        // started here in that case.
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    /**
     * Perform any final cleanup before an activity is destroyed.  This can
     * happen either because the activity is finishing (someone called
     * {@link #finish} on it, or because the system is temporarily destroying
     * this instance of the activity to save space.  You can distinguish
     * between these two scenarios with the {@link #isFinishing} method.
     * <p>Note: do not count on this method being called as a place for
     * saving data! For example, if an activity is editing data in a content
     * provider, those edits should be committed in either {@link #onPause} or
     * {@link #onSaveInstanceState}, not here.</p>
     * <p>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</p>
     * <p/>
     * Always call {@code super.onDestroy()} last.
     *
     * @see #onPause
     * @see #onStop
     * @see #finish
     * @see #isFinishing
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Navigates back in the webview history when the back key is pressed and there is a page to go back to.
     *
     * @param keyCode a key code that represents the button pressed, from
     *                {@link KeyEvent}.
     * @param event   the KeyEvent object that defines the button action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. Default back handling runs only when there is no
        // page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This method is called whenever an item in options menu is selected. First it checks which item was
     * clicked and then processes appropriately.
     *
     * @param item The menu item that was selected.
     * @return true to consume this click and stop the event from propagating.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called as part of the activity lifecycle when the user no longer actively interacts with the activity, but it is still visible on screen.
     * <p/>
     * The counterpart to {@link #onResume}. When activity B is launched in front of activity A, this callback will be
     * invoked on A. B will not be created until A's {@link #onPause} returns, so be sure to not do anything lengthy here.
     * <p/>
     * This callback is mostly used for saving any persistent state the activity is editing, to present a "edit in place" model
     * to the user and making sure nothing is lost if there are not enough resources to start the new activity without first killing
     * this one. This is also a good place to do things like stop animations and other things that consume a noticeable amount
     * of CPU in order to make the switch to the next activity as fast as possible.
     * <p/>
     * On platform versions prior to android-3.0, once {@link #onPause} returns, there is no
     * guarantee that further execution will happen (the process can get killed etc.), so this is
     * the last place where you can reliably save data (back it up into disk or cloud etc). On 3.0 and above, you also
     * have to save any data you want to persist in {@link #onStop}, because {@link #onPause}
     * is no longer the last call.
     * <p/>
     * In situations where background work needs to be done while activity is in foreground, a service class may be launched
     * (e.g.) from {@link #onResume} and stopped from {@link #onPause}. A common case here may be using background location
     * updates while a user is in one of your activities.
     * <p/>
     * Do not launch an AsyncTask from this method, as it may be cancelled
     * if task is launched before activity switches to next one.
     * <p/>
     * Always call {@code super.onPause()} first.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Notify webview about new state
        invokeWebViewMethod("onPause");

        // Stop syncing cookies
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the geolocation request from ChromeEventClient. Other codes, or a result with
        // no pending prompt, go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // This is a pending permission grant result in response to a webview request to use Geolocation
            boolean granted = false;
            // Counts as granted only if every result is granted. An empty result array, from an
            // interrupted request, counts as denied.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        // Atleast one requested permission was not granted
                        granted = false;
                        break;
                    } else {
                        granted = true;
                    }
                }
            }
            // The false retain flag keeps the WebView from remembering the answer, so the next
            // prompt asks again.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called as part of the activity lifecycle when the activity is no longer visible to the user.
     * <p/>
     * Always call {@code super.onStop()} first.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called as part of the activity lifecycle when the activity starts interacting with the user.
     * When resuming, always call {@code super.onResume()} first.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Notify webview about new state
        invokeWebViewMethod("onResume");

        // Resume syncing cookies
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Saves the webview state so that it can be restored when the activity is recreated.
     *
     * @param savedInstanceState Bundle to store the state in
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the state of the webview (scroll position, history, etc.)
        webView.saveState(savedInstanceState);
    }

    /**
     * Called as part of the activity lifecycle when an activity is becoming visible to the user.
     * The counterpart to {@code onStart} is {@link #onStop()}.<br>
     * Always call {@code super.onStart()} first.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * A class for implementing custom chrome event behavior for the webview.
     * We handle two events here: database quota overruns and permissions for Geolocation.
     */
    private final class ChromeEventClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String databaseIdentifier, String name, long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Give an extra 100% to database size
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                int status;
                // Do we need runtime permissions for this?
                status = ContextCompat.checkSelfPermission(Website297462.this, Manifest.permission.ACCESS_FINE_LOCATION);
                // Coarse is checked only when fine is granted, so status ends as granted only if
                // both are.
                if (status == PackageManager.PERMISSION_GRANTED) {
                    status = ContextCompat.checkSelfPermission(Website297462.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                }

                boolean locationPermissionGranted = (status == PackageManager.PERMISSION_GRANTED);
                if (locationPermissionGranted) {
                    // We already have location permissions
                    callback.invoke(origin, true, false);
                } else {
                    // We do not have permissions, need to request for one
                    pendingGeoOrigin = origin;
                    pendingGeoCallback = callback;

                    // The explanation dialog appears only when the system says a rationale should
                    // be shown. Otherwise permission is requested directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website297462.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website297462.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String permissionQuestion = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener permissionDialogClickListener = new DialogInterface.OnClickListener() {
                            @SuppressWarnings("RedundantArrayCreation")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The answer arrives in onRequestPermissionsResult under
                                        // request code 1.
                                        ActivityCompat.requestPermissions(Website297462.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denies the page's request without asking the system.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                // Dismissing the dialog counts as a refusal.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website297462.this);
                        final android.support.v7.app.AlertDialog alertDialog = builder.setMessage(permissionQuestion).setPositiveButton(android.R.string.ok, permissionDialogClickListener)
                                .setNegativeButton(android.R.string.cancel, permissionDialogClickListener)
                                .setOnCancelListener(permissionCancelListener)
                                .create();
                        alertDialog.show();
                    } else {
                        // Directly ask for the permission
                        ActivityCompat.requestPermissions(Website297462.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geoloction disabled for this webview
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * A class for implementing custom loading of webview contents.
     *
     * This class can be used to skip loading certain URL types in webview,
     * and open them in native intents, allowing app to open Maps for geo:
     * URLs, for example.
     *
     */
    private final class UrlLoadingClient extends WebViewClient {
        /**
         * The last URL handled by this client.
         */
        String lastUrl = "";

        /**
         * Used for sms and smsto, where the scheme is passed as the action. Any failure shows a
         * toast and returns false. lastUrl is recorded before the attempt.
         */
        private boolean launchIntent(Uri uri, String action) {
            boolean result = true;
            lastUrl = uri.toString();
            try {
                Intent intent = ExternalLinkOpener.createIntent(uri, action);
                startActivity(intent);
            } catch (Exception e) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                toast.show();
                result = false;
            }
            return result;
        }

        /**
         * Returns true when the WebView must not load the URI itself. Branch order matters: the
         * external check wins over every scheme, and sms goes here only when useExternalHandler is
         * false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean result = false;
            // Starts as true, so every branch that does not clear it keeps the WebView from
            // loading the URI.
            boolean overrideLoading = true;

            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isInternalLink(uri)) {
                boolean opened = ExternalLinkOpener.open(Website297462.this, uri);
                if (!opened) {
                    // Show a toast about the failure
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT);
                    toast.show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Tel URIs are cleaned before UriFixer.fixUp and then opened in the dialer.
                uri = UriFixer.fixUp(UriUtils.toDialUri(uri), 5432);
                result = launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriFixer.fixUp(uri, 5432);
                result = launchIntent(uri, scheme);
            } else if ("mailto".equals(scheme)) {
                uri = UriFixer.fixUp(uri, 5418);
                result = launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                uri = UriFixer.fixUp(uri, 5418);
                result = launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                uri = UriFixer.fixUp(uri, 5432);
                result = launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriFixer.fixUp(uri, 5383);
                result = launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
            } else if (useExternalHandler) {
                Uri handleableUri = null;
                String handleableUrl = null;
                try {
                    // Web URIs stay in the WebView even when the external handler is on.
                    if (UriUtils.shouldStayInWebView(uri)) {
                        // Let the webview load this URI
                        lastUrl = url;
                        overrideLoading = false;
                    } else {
                        handleableUri = UriFixer.fixUp(uri);
                        // Uri has probably been fixed up, re-read url
                        handleableUrl = handleableUri.toString();

                        try {
                            ExternalLinkOpener.openUrl(view.getContext(), handleableUrl);
                        } catch(ActivityNotFoundException e) {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                            toast.show();
                        }

                        lastUrl = handleableUrl;
                        result = true;
                    }
                } catch(Exception e) {
                    String toastMessage;
                    if (UriUtils.shouldStayInWebView(uri)) {
                        toastMessage = getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.getDisplayString(uri)));
                    } else if (handleableUri != null) {
                        // We were unable to handle the fixed up URL, report it
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(handleableUri)), Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = handleableUrl;
                        return true;
                    } else {
                        // Failed to handle uri, store last url and return to webview
                        toastMessage = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
                    }
                    Toast toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
                    toast.show();
                    lastUrl = url;
                    overrideLoading = true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                overrideLoading = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Check whether we need to open external app
                boolean launchExternalApp = false;

                // A blank page reached right after an external-scheme URL replays that URL.
                // Otherwise the last URL is loaded again.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme))
                        launchExternalApp = true;
                }

                if (launchExternalApp) {
                    // Relaunch previous URL for launching external app
                    handleUrl(view, lastUri);
                    result = true;
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                lastUrl = url;
                overrideLoading = false;
            }

            // Loading goes ahead only when no branch launched anything and overrideLoading was
            // cleared.
            return (result || overrideLoading);
        }

        /**
         * errorToast 0 means a failure shows no message. lastUrl is recorded even when the launch
         * fails.
         */
        private boolean launchIntent(String action, Uri uri, int errorToast) {
            boolean result = true;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                // Failed to launch intent, show an error toast if available
                if (errorToast != 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), errorToast, Toast.LENGTH_SHORT);
                    toast.show();
                }
                result = false;
            }
            return result;
        }

        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the refresh animation and writes in-memory cookies to persistent storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flush any cookies currently in memory to a persistent store
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * On API 24 and up the WebView calls this form. Both forms route through handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This version of Url loading method is only called on Android versions N and greater
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This version of Url loading method is called on Android versions before N

            boolean result = false;
            // A null or empty URL is recorded as the last URL, and loading is blocked.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                result = handleUrl(view, uri);
            } else {
                lastUrl = url;
                result = true;
            }
            return result;
        }
    }
}
