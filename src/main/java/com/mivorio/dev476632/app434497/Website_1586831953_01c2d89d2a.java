/*
 * Shows a web page in an activity and sends links the page opens either to other apps or back into
 * the WebView, and asks for location permission for the page. onCreate sets up the view, installs
 * PageChromeClient and PageWebViewClient, and loads one of three things: an asset page named by
 * the launching intent, a saved state, or a default URL from resources. PageWebViewClient records
 * the page being loaded in currentUrl and the last link it acted on in lastUrl. The refresh item,
 * the retry dialog and the blank-page redirect read these back. A pending geolocation prompt is
 * kept in fields until onRequestPermissionsResult answers it, and the lifecycle callbacks set
 * resumed, which controls whether the error dialog is shown.
 */
package com.mivorio.dev476632.app434497;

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
import android.view.KeyEvent;
import android.view.Menu;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1586831953_01c2d89d2a extends MivorioActivity {
	WebView webView;
	int mode = -1;
	MenuItem refreshItem;
	/**
	 * URL of the last page that started loading, except about:blank, so refresh and Retry reload
	 * the real page after an error.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is shown only while this is
	 * true.
	 */
	private boolean resumed;
	private int savedIndex = -1;
	/**
	 * Starts false. When true, handleUri rewrites non-local links and opens them outside the view,
	 * and sms links skip their own branch.
	 */
	private boolean externalHandling = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created in the middle of a load can
	 * still expand the refresh item.
	 */
	private boolean loading = false;
	/**
	 * Starts false. While false, every geolocation prompt is refused and onCreate leaves
	 * geolocation off in the settings.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = false;
	/**
	 * The geolocation request waiting for the user's answer, stored with geoOrigin. A second
	 * prompt that arrives before the first is answered replaces both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Both are requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time storage runs over quota, the new quota is twice the estimated size; for
			// example, an estimate of 5 MB gives 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// There are three outcomes. The prompt is refused at once when geolocation is
			// disabled, granted at once when both permissions are already held, and otherwise
			// answered later. The final false passed to invoke means the decision is not kept for
			// later prompts.
			if (geolocationEnabled) {
				// test if we already have the permission
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1586831953_01c2d89d2a.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Website_1586831953_01c2d89d2a.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// yes we do
					callback.invoke(origin, true, false);
				} else {
					// Kept so that the dialog listeners or onRequestPermissionsResult can answer
					// the WebView after the user decides.
					geoCallback = callback;
					geoOrigin = origin;
					// do we need to prompt before asking for permission?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1586831953_01c2d89d2a.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website_1586831953_01c2d89d2a.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Rationale dialog: OK starts the system request, while Cancel or
						// dismissing the dialog refuses at once, so the page is not left waiting.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website_1586831953_01c2d89d2a.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website_1586831953_01c2d89d2a.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					} else {
						// just ask for permission
						ActivityCompat.requestPermissions(Website_1586831953_01c2d89d2a.this, locationPermissions, 1);
					}
				}
			} else {
				// geolocation not allowed
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Calls a public WebView method with no arguments, looked up by name through reflection. It
	 * does nothing when the view is null, and lookup or invocation errors are swallowed.
	 */
	final private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Decides for each navigation whether another app takes the link or the view loads it. lastUrl
	 * holds the most recent URL acted on and is used to recover from about:blank.
	 */
	final class PageWebViewClient extends WebViewClient {
		String lastUrl = "";

		/**
		 * Reacts only when the failing URL is the main page, so a failing subresource with a
		 * different URL is ignored. The page is replaced with about:blank, which onPageStarted
		 * does not store as currentUrl, so Retry reloads the failed page.
		 */
		private void handleLoadError(final WebView webView, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				webView.loadUrl("about:blank");
				if (resumed && !Website_1586831953_01c2d89d2a.this.isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1586831953_01c2d89d2a.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								webView.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * lastUrl is set before the attempt, so it is recorded even when no app can open the URI;
		 * any exception shows a toast and returns false.
		 */
		private boolean launchUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A messageId of 0 suppresses the failure toast.
		 */
		private boolean launchIntent(String action, Uri uri, int messageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the activity has taken the link and the view must not load it, and
		 * false to let the WebView load it. The order of checks matters: internal links first,
		 * then fixed schemes, then external handling, then recovery from blank pages.
		 */
		private boolean handleUri(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// Internal links are always consumed; if IntentUtils cannot open one, a toast shows
			// its display URL.
			if (UriUtils.isInternal(uri)) {
				if (!IntentUtils.openUri(Website_1586831953_01c2d89d2a.this, uri)) {
					String uriString = UriUtils.getDisplayUrl(uri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriString), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Opens the dialer with the number taken from the URI, so the user still confirms
				// the call. As in the branches below, the link is consumed even if no app could
				// open it.
				launchIntent(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUri(UriRewriter.rewrite(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Local URIs are left to the view. Any other URI is rewritten and opened in another
			// app, and is consumed whether or not that works.
			if (externalHandling) {
				// url rewriting
				String rewrittenUrl = null;
				Uri rewrittenUri = null;
				boolean rewritten = false;
				try {
					if (UriUtils.isLocal(uri)) {
						// let the webview handle it
						lastUrl = url;
						return false;
					}
					rewrittenUri = UriRewriter.rewrite(uri);
					rewrittenUrl = rewrittenUri.toString();
					rewritten = true;
				} catch (Exception e) {
					// fall through to the error message
				}
				// A missing app only produces a toast and still counts as handled; any other
				// exception falls through to the error message.
				if (rewritten) {
					try {
						try {
							IntentUtils.openUrl(view.getContext(), rewrittenUrl);
						} catch (ActivityNotFoundException e2) {
							// no apps found to open URL; use toast message
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = rewrittenUrl;
						return true;
					} catch (Exception e2) {
						// fall through to the error message
					}
				}
				// the URL could not be opened; show an error
				final String errorMessage;
				// The error message names the most specific URL available: the rewritten URI when
				// rewriting produced one, and otherwise the original.
				if (UriUtils.isLocal(uri)) {
					String displayUrl = UriUtils.toDisplayString(UriUtils.getDisplayUrl(uri));
					errorMessage = getString(R.string.failed_to_open_url, displayUrl);
					lastUrl = url;
				} else if (rewrittenUri != null) {
					String decodedRewrittenUrl = UriUtils.getDisplayUrl(rewrittenUri);
					errorMessage = getString(R.string.failed_to_open_url, decodedRewrittenUrl);
					lastUrl = rewrittenUrl;
				} else {
					// rewriting failed
					String uriString = UriUtils.getDisplayUrl(uri);
					errorMessage = getString(R.string.failed_to_open_url, uriString);
					lastUrl = url;
				}
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				return true;
			}
			// This asset URL is always loaded by the view itself.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// on a blank page, go back to the last URL
			if ("about:blank".equalsIgnoreCase(url)) {
				// Navigating to about:blank replays lastUrl. If it used one of the schemes handled
				// above, it goes through handleUri again; otherwise the view reloads it. For
				// example, a lastUrl of tel:123 opens the dialer again.
				boolean handled = false;
				Uri urlUri = Uri.parse(lastUrl);
				if (urlUri != null) {
					String urlUriScheme = urlUri.getScheme();
					if ("mivorio".equals(urlUriScheme) || "tel".equals(urlUriScheme) || "mailto".equals(urlUriScheme)
							|| "geo".equals(urlUriScheme) || "market".equals(urlUriScheme) || "vnd.youtube".equals(urlUriScheme)
							|| "sms".equals(urlUriScheme) || "smsto".equals(urlUriScheme)) {
						handled = true;
					}
				}
				if (handled) {
					handleUri(view, urlUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Ordinary links such as http pages are recorded and loaded by the view.
			lastUrl = url;
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the refresh item and flushes cookies. Once the
			// blank error page has finished, history is cleared so the back key cannot step onto
			// it.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page for refresh and Retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks pass the failing URL to handleLoadError; this one receives it
			// as a string, the other from the request.
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the crash was handled, so the app process is not
			// killed. The view is destroyed and the field nulled, so the null checks elsewhere
			// turn into no-ops.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads send the link to handleUri.
			return handleUri(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and never loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUri(view, Uri.parse(url));
		}
	}

	/**
	 * Has no effect before the menu exists; onCreateOptionsMenu makes up for this by checking
	 * loading.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1586831953_01c2d89d2a_activity_title);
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

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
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

		setToolbarTitle(R.string.Website_1586831953_01c2d89d2a_activity_title);
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name under the app's data folder.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content compatibility and third-party cookies are set only on API 21 and above.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download first tries ACTION_VIEW with the URL and its MIME type; if no activity can
		// handle that, it falls back to IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
					return;
				} catch (android.content.ActivityNotFoundException ex) {
				}
				IntentUtils.openUrl(webView.getContext(), url);
			}
		});

		// The intent extra takes priority: a value such as "/index.html" is appended to the asset
		// folder path. Without it, a saved state is restored, or else the default URL from
		// resources is loaded.
		String page = "";
		Intent intent = getIntent();
		// The page to load may come from the navigation intent
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev476632.app434497.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			page = "file:///android_asset/Website_1586831953_01c2d89d2a" + page;
			webView.loadUrl(page);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website_1586831953_01c2d89d2a_webview_content));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A load may have started before the menu existed, so the refresh item is expanded now.
		if (loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back first steps through the WebView history; the activity handles it only when
				// there is no history left.
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
					return true;
				}
				break;
		}
		boolean result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loads currentUrl rather than calling reload, so after an error, when the view
				// shows about:blank, the failed page loads again.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the view and cookie sync; clearing resumed stops error dialogs while the activity
		// is not in front.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Access is allowed only when every grant result is granted; an empty result array counts
		// as denied. The stored callback is then answered and cleared.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allowed = false;
			if (grantResults.length > 0) {
				// check that we have both required permissions
				allowed = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: restarts the view and cookie sync and allows error dialogs again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (webView != null) {
			// Saves the back and forward history into the bundle that onCreate restores when no
			// page extra is given.
			webView.saveState(outState);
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
		// The layout must contain R.id.webView1, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
