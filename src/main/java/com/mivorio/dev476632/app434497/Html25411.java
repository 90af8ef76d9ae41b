/*
 * Hosts a WebView that shows a bundled HTML page or a configured start page, with a toolbar
 * refresh item, a banner ad, geolocation permission handling and routing of special link schemes
 * to other apps. onCreate configures the WebView settings and picks the first page.
 * UrlWebViewClient intercepts each navigation, sends tel, sms, mailto, geo, market and vnd.youtube
 * links to intents, and tracks pageUrl and lastUrl so refresh, retry and about:blank replay can
 * return to the right address. GeoChromeClient turns the WebView's location prompt into a runtime
 * permission request, parking the callback and origin in fields until onRequestPermissionsResult
 * answers. The loading, refreshItem and resumed fields link page lifecycle callbacks to the menu
 * animation and the retry dialog.
 */
package com.mivorio.dev476632.app434497;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html25411 extends MivorioActivity {
    /**
     * Matched in onRequestPermissionsResult to tell a geolocation result apart from requests meant
     * for the superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Both permissions are requested together, and location is allowed only if every entry in the
     * result is granted.
     */
    private static String[] locationPermissions = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with a fixed key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * during a load starts the refresh animation.
     */
    private boolean loading;

    /**
     * When true, ordinary links are handed to an outside app instead of loading here, and
     * sms/smsto links skip their own branch and take that outside-app path.
     */
    private boolean openExternally = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every location prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds four zoom-related settings in onCreate; the on-screen zoom buttons stay hidden either
     * way.
     */
    private boolean zoomEnabled = true;

    /**
     * Set to null by onRenderProcessGone, which is why the other methods check it before use.
     */
    WebView webView;

    /**
     * Last page that started loading other than about:blank; refresh loads it, and showRetryDialog
     * compares failing URLs against it.
     */
    private String pageUrl;

    /**
     * -1 means not yet computed; onCreate fills it once per instance from
     * AppUtils.getActivityIndex.
     */
    int adStyle = -1;
    /**
     * True between onResume and onPause; the retry dialog is shown only while this is set.
     */
    private boolean resumed;

    // The following variables are used when permissions are requested dynamically for geolocation
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    /**
     * Paired with pendingLocationCallback; both are set while a runtime permission request is
     * outstanding and cleared once its result is delivered.
     */
    private String pendingLocationOrigin = null;
    /**
     * Null until onCreateOptionsMenu runs, so the animation helpers test it before touching it.
     */
    MenuItem refreshItem;

    /** Call the specified WebView method if we can. */
    private void invokeWebViewMethod(String methodName) {
        // Looks the method up by name and calls it reflectively; a null webView, a missing method
        // or a failure inside the call all end silently with nothing done.
        if (webView != null) {
            try {
                // getMethod finds only public methods, and with no parameter types given, only a
                // no-argument overload.
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view is how the loading animation appears;
     * onPageFinished collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html25411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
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
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The -1 check means the index lookup runs once per activity instance.
        if (adStyle == -1) {
			adStyle = AppUtils.getActivityIndex(this, getClass().getName());
		}

        setToolbarTitle(R.string.Html25411_activity_title);

        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);

        // Set up the view
        webView = (WebView) findViewById(R.id.webView1);
        // Geolocation is switched on in the settings only when the flag allows it; the chrome
        // client still receives the prompt callbacks.
        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Storage location for Web SQL databases is built from the app's package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content compatibility mode and third-party cookies exist only on API 21 and later,
        // hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type; if none
        // exists, IntentUtils opens the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        final Intent intent = getIntent();
        String url = "";
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev476632.app434497.NAVIGATION_PAGE");
        }
        // A null extra and an empty extra both count as absent.
        if (url != null && !url.equals("")) {
            webView.loadUrl("file:///android_asset/Html25411" + url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html25411_webview_content));
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // container.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is looked up each time the menu is built; if a page is already loading, the
        // animation starts right away.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps through the WebView's history first and only reaches default handling when
        // there is nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Loading pageUrl rather than calling reload brings back the real page after
        // showRetryDialog has replaced it with about:blank, because pageUrl is never set to
        // about:blank.
        case R.id.refresh:
            if (webView != null) {
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                } else {
                    webView.reload();
                }
            }
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, stops cookie syncing and clears resumed so no
        // retry dialog opens while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handled here only when a geolocation prompt is waiting; any other result goes to the
        // superclass.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && pendingLocationCallback != null && pendingLocationOrigin != null) {
            // If we have any results and ALL results are granted, we'll allow location access
            boolean allowLocationAccess = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowLocationAccess = false;
                    break;
                }
            }
            // The final false means the WebView does not remember the answer; the pending fields
            // are then cleared so later results go to the superclass.
            pendingLocationCallback.invoke(pendingLocationOrigin, allowLocationAccess, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
		super.onResume();
        // Mirror of onPause: resumes the WebView and cookie sync and marks the activity resumed.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        // Only the WebView's history is written to the bundle; onCreate restores it when no
        // navigation extra is present.
        if (webView != null) {
            webView.saveState(saveState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // This layout must supply webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

    /**
     * Answers WebView requests for more storage and for location access.
     */
    private class GeoChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; e.g. an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation enabled, grants at once if both permissions are held, otherwise
            // asks at runtime; with it disabled, execution falls through to the denial at the end.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html25411.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html25411.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions already held, so the origin is allowed without being
                    // remembered.
                    callback.invoke(origin, true, false);
                    return;
                } else {
                    // The callback is kept because the user's answer arrives later, in
                    // onRequestPermissionsResult or the dialog listeners.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    // When the platform says an explanation is due, a dialog comes first: OK
                    // triggers the permission request, while Cancel or dismissing the dialog
                    // denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html25411.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html25411.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html25411.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denies straight from the dialog; the pending fields stay
                                        // set until the next prompt overwrites them.
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Html25411.this);
                        b.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No explanation is needed, so the system permission request is made
                        // directly.
                        ActivityCompat.requestPermissions(Html25411.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                    }

                    return;
                }
            }

            // User or app denied permission
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or an intent handles it, and tracks
     * lastUrl so a later about:blank can replay it.
     */
    private class UrlWebViewClient extends WebViewClient {
        /**
         * Last URL handed out or allowed; read when the WebView navigates to about:blank.
         */
        String lastUrl = "";

        @SuppressWarnings("unused")
        private UrlWebViewClient() {
        }

        private void showRetryDialog(final WebView view, String url) {
            // Acts only when the failure is for the main page, so errors for other URLs, such as a
            // subresource on newer API levels, are ignored.
            if (pageUrl != null && pageUrl.equals(url)) {
                // Load an empty page so the old page doesn't continue to show
                view.loadUrl("about:blank");

                // The dialog is skipped while paused or finishing, leaving the blank page until
                // the user refreshes.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Html25411.this);

                    b.setTitle("No Internet connection");
                    b.setMessage("Please check your connection and try again.");

                    b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads pageUrl as it is when tapped, not as it was when the
                            // error arrived.
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });

                    b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    android.support.v7.app.AlertDialog dialog = b.create();
                    dialog.show();
                }
            }
        }

        /**
         * @return true if we were able to start a URI intent.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
            // Recorded before the attempt so the about:blank replay repeats this URL even if
            // starting the activity fails.
            lastUrl = uri.toString();
            try {
                // Any exception, including no matching app, turns into a short toast and a false
                // result.
                Intent sendIntent = IntentUtils.buildIntent(uri, scheme);
                startActivity(sendIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself; the checks run in order, so
         * internal URIs take precedence over every scheme test and openExternally only sees URLs
         * no scheme branch claimed.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            
            // Internal URIs are opened through IntentUtils.openUri, with a toast if that returns
            // false, and are never loaded in the WebView.
            if (UriUtils.isInternal(uri)) {
                if (!IntentUtils.openUri(Html25411.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Only the phone number is taken from the tel link before rewriting, and
                // ACTION_DIAL opens the dialer without placing the call.
                uri = UriRewriter.rewrite(UriUtils.getPhoneNumber(uri), 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriRewriter.rewrite(uri, 5432);
                startUriIntent(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                uri = UriRewriter.rewrite(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = UriRewriter.rewrite(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = UriRewriter.rewrite(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriRewriter.rewrite(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }

            else if (openExternally) {
                // Declared outside the try so the fallback below can tell whether the rewrite
                // succeeded before the failure.
                Uri rewrittenUri = null;
                String rewrittenUrl = null;
                // If the URL is local -- ignore it and allow the web view to load it
                try {
                    // Local URIs still load inside the WebView even in external mode.
                    if (UriUtils.isLocal(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    rewrittenUri = UriRewriter.rewrite(uri);
                    rewrittenUrl = rewrittenUri.toString();
                    try {
                        // A missing app only shows a toast here; other exceptions from the rewrite
                        // or the open jump to the catch below.
                        IntentUtils.openUrl(view.getContext(), rewrittenUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = rewrittenUrl;
                    return true;
                }
                catch (Exception e1) {
                }

                // Fallback after an exception: shows a failure toast and records the rewritten URL
                // if one was produced, otherwise the original; either way the WebView does not
                // load it.
                if (UriUtils.isLocal(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    if (rewrittenUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(rewrittenUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = rewrittenUrl;
                        return true;
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                // allow the web view handle the URL normally
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Parse the last URL
                uri = Uri.parse(lastUrl);
                // about:blank is what showRetryDialog loads, so landing on it replays lastUrl:
                // special schemes are dispatched again and anything else is reloaded.
                boolean lastUrlIsMivorioScheme = uri != null && ("mivorio".equals(uri.getScheme()) ||
                        "tel".equals(uri.getScheme()) || "mailto".equals(uri.getScheme()) ||
                        "geo".equals(uri.getScheme()) || "market".equals(uri.getScheme()) ||
                        "sms".equals(uri.getScheme()) || "smsto".equals(uri.getScheme()) ||
                        "vnd.youtube".equals(uri.getScheme()));

                // If the last URL matched our special scheme -- we will process it again
                if (lastUrlIsMivorioScheme) {
                    // The nested result is ignored and the blank load is consumed regardless.
                    handleUrl(view, uri);
                    return true;
                }
                else {
                    // Otherwise just reload the last URL
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            else {
                // allow the web view handle the URL normally
                lastUrl = url;
                // Plain web URLs load in the WebView and become the new lastUrl.
                return false;
            }
        }

        /**
         * @return true if we were able to start a URI intent.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int failureToast) {
            // Like startUriIntent, but builds the intent from the action given, and a failureToast
            // of 0 suppresses the toast.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failureToast != 0) {
                    Toast.makeText(getApplicationContext(), failureToast, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears loading, collapses the refresh animation and flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // History is cleared once the blank placeholder finishes, so Back cannot step onto it
            // or onto the failed page before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            // about:blank is kept out of pageUrl so refresh and retry still point at the real
            // page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }

            loading = true;
            startRefreshAnimation();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            // Older error callback; both overloads send the failing URL to showRetryDialog, which
            // filters it against pageUrl.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and the field nulled so later calls skip it; returning
            // true tells WebView the crash was handled instead of letting it end the app.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            // Defers to default behaviour; no request is intercepted.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads funnel into handleUrl, so routing rules live
            // in one place.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is not parsed; it is recorded as lastUrl and the load is
            // blocked.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }

            lastUrl = url;
            return true;
        }
    }
}
