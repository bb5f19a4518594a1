/*
 * Hosts a WebView that opens a bundled asset page from a navigation extra, a restored session, or
 * a configured start URL, in that order of preference. Page traffic runs through WebPageClient:
 * onPageStarted records currentUrl and starts the refresh spinner, onPageFinished stops it and
 * syncs cookies, and handleUrl decides by scheme whether a link goes to another app or stays in
 * the WebView. When the main page fails to load, the WebView is switched to about:blank and a
 * retry of currentUrl is offered; a later about:blank navigation replays lastUrl instead.
 * WebChromeClientHandler connects geolocation prompts to runtime permissions, holding the callback
 * in geoCallback and geoOrigin until onRequestPermissionsResult answers request code 1. Lifecycle
 * methods pause and resume the WebView by reflection, start and stop cookie syncing, and keep the
 * resumed flag that gates the error dialog.
 */
package com.ixlerel.dev14664.app718152;

import android.Manifest.permission;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

public class Website_1588506499_5bd5a53d7e extends AndromoActivity {
   	/**
   	 * Requested together under request code 1; onRequestPermissionsResult allows the web origin
   	 * only when every entry here comes back granted.
   	 */
   	private static String[] locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
   	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	WebView webView;
    
    /**
     * -1 means not yet resolved; onCreate asks AppUtils for the theme only while the field still
     * holds -1.
     */
    int themeIndex = -1;
    private int savedIndex = -1;
    /**
     * When true, any link not caught by the earlier scheme checks, sms and smsto included, is
     * unwrapped and opened outside the WebView; while false, sms links go to startIntentForUri and
     * other unmatched links load in place.
     */
    private boolean intentLinksEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
     * show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Last non-blank URL that began loading; refresh and the retry dialog reload it, and
     * handleLoadError reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the connection error dialog is shown only while it
     * holds.
     */
    private boolean resumed;
    /**
     * While false, onCreate leaves WebView geolocation off and every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
	/**
	 * Pending geolocation answer and its origin, kept while a rationale dialog or permission
	 * request is open and cleared once onRequestPermissionsResult responds.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Null until onCreateOptionsMenu runs; the spinner code checks it before use.
	 */
	MenuItem refreshItem;

	@Override
	protected boolean isParentReachable() {
		return activityHelper.checkParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1588506499_5bd5a53d7e_activity_title);
	}
	
	@Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
        
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Keeps a theme index that was already set and only computes one when none is present.
        if (themeIndex == -1) {
        	themeIndex = AppUtils.getThemeIndex(this);
        }
        
		// Set Actionbar title
		setToolbarTitle(R.string.Website_1588506499_5bd5a53d7e_activity_title);
				
        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		
		WebChromeClientHandler wcch = new WebChromeClientHandler();
		webView.setWebChromeClient(wcch);
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored in the app's private data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance exist only from Lollipop onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// With zoomEnabled true, pinch zoom works without on-screen buttons and pages open zoomed
		// out to fit a wide viewport; false turns all of these off together.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads go to another app by URL and MIME type; when none matches,
		// IntentHelper.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra yields null when the extra is absent, which the check below treats
			// like an empty value.
			navigationPage = intent.getStringExtra("com.ixlerel.dev14664.app718152.NAVIGATION_PAGE");
		}
		
		if (navigationPage != null && !navigationPage.equals("")) {
			String parentDir = "file:///android_asset/Website_1588506499_5bd5a53d7e";
			String pageUrl = parentDir.concat(navigationPage);
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
            // Restores the history and page written by onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website_1588506499_5bd5a53d7e_webview_content));
        }
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BOTTOM);
	}
	
    @Override
   	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after the render process has gone, so saving is skipped then.
        if (webView != null) {
            webView.saveState(outState);
        }
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Only this activity's own geolocation request (code 1) with a pending callback is handled
    	// here; any other result goes to the superclass.
    	if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	} else {
    		boolean allow = true;
    		// An empty result array, as when the request is interrupted, counts as denial.
    		if (grantResults.length > 0) {
    			for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			} else {
				allow = false;
			}
    		// The final false keeps the WebView from remembering the decision, so the origin is
    		// asked again next time.
    		geoCallback.invoke(geoOrigin, allow, false);
    		// Clearing both fields stops a later result from answering a stale prompt.
    		geoCallback = null;
    		geoOrigin = null;
    	}
    }
    
	final class WebChromeClientHandler extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size regardless of the current quota; an estimate of 5 MB
			// yields a 10 MB quota.
			quotaUpdater.updateQuota((estimatedSize) * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// With both location permissions already granted, the origin is allowed at once
				// and nothing is stored.
				if (ActivityCompat.checkSelfPermission(Website_1588506499_5bd5a53d7e.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(Website_1588506499_5bd5a53d7e.this,
								permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Always allow when permission is granted
					callback.invoke(origin, true, false);
				} else {
					// Stored before any dialog or request so the dialog listeners or
					// onRequestPermissionsResult can answer later.
					geoCallback = callback;
					geoOrigin = origin;
					// If the system wants a rationale for either permission, a dialog explains
					// first: OK requests both permissions, while Cancel or dismissing denies the
					// origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1588506499_5bd5a53d7e.this, permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(
							Website_1588506499_5bd5a53d7e.this, permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website_1588506499_5bd5a53d7e.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Website_1588506499_5bd5a53d7e.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						// Request location permissions
						ActivityCompat.requestPermissions(Website_1588506499_5bd5a53d7e.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation is disabled, so every origin is denied without being remembered.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	final class WebPageClient extends WebViewClient {

		/**
		 * URL most recently handed off or allowed to load; the about:blank branch of handleUrl
		 * replays it. Starts empty.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView webview, String url) {
		}
		
		@Override
	    public boolean onRenderProcessGone(WebView webview, RenderProcessGoneDetail detail) {
			// Returning true tells the system the crash was handled so the app process keeps
			// running; every later use of webView checks for null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
	       return true;
	    }
		
		private void handleLoadError(final WebView webview, final String failingUrl) {
			// Failures of resources other than currentUrl are ignored; loading about:blank leaves
			// currentUrl intact because onPageStarted skips that URL.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				webview.loadUrl("about:blank");
				// A dialog is shown only for a foreground activity that is not finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website_1588506499_5bd5a53d7e.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// currentUrl still names the page that failed, so Retry loads it
								// again.
								webview.loadUrl(currentUrl);
							}
						}
					};
					DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};
					builder.setPositiveButton("Retry", positive);
					builder.setNegativeButton("Cancel", negative);
					builder.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}
		
		/**
		 * lastUrl is recorded before launching so an about:blank navigation can replay it; any
		 * launch failure shows errorMessageId (when nonzero) and returns false.
		 */
		private boolean startActivityForAction(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}
		
		/**
		 * Like startActivityForAction, but IntentHelper builds the intent from the scheme and
		 * failures always show the same toast.
		 */
		private boolean startIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			// Removing the action view puts the plain refresh icon back.
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			
			// Clearing history at the blank error page means the back key cannot step back through
			// it to earlier pages.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so refresh and retry keep aiming at the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
			Uri uri = request.getUrl();
			// Both overloads end in handleUrl; true means the WebView must not load the URL
			// itself.
			return handleUrl(webview, uri);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			// A null or empty URL is swallowed and recorded in lastUrl.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(webview, uri);
			} 
			lastUrl = url;
			return true;
		}
		
		private boolean handleUrl(WebView webview, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// Special URIs are checked before any scheme test and are never loaded by the WebView.
			if (UrlUtils.isSpecialUri(uri)) {
				if (!IntentHelper.openUri(Website_1588506499_5bd5a53d7e.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
			// tel, mailto, geo, market and vnd.youtube, plus sms and smsto while intent links are
			// off, each go to another app and return true even when the launch fails.
			if ("tel".equals(scheme)) {
				// The number is pulled from the tel URI and rebuilt through UriIntentFactory
				// before opening the dialer.
				startActivityForAction(Intent.ACTION_DIAL, UriIntentFactory.buildUri(UrlUtils.getTelNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!intentLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startIntentForUri(UriIntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, UriIntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (intentLinksEnabled) {
				Uri unwrappedUri = null;
				String unwrappedUrl = null;
				try {
					if (UrlUtils.isBlocked(uri)) {
						lastUrl = url;
						return false;
					}
					unwrappedUri = UriIntentFactory.unwrapUri(uri);
					unwrappedUrl = unwrappedUri.toString();
					try {
						IntentHelper.openUrl(webview.getContext(), unwrappedUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = unwrappedUrl;
					return true;
				} catch (Exception e) {
					// Failed to resolve intent
					if (UrlUtils.isBlocked(uri)) {
						// The failure toast names the original URL if it is blocked, else the
						// unwrapped URL if unwrapping got that far, else the original; the WebView
						// is kept from loading it in every case.
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.normalizeUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (unwrappedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(unwrappedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = unwrappedUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					
					return true;
				}
			}
			
			// This bundled asset URL always loads normally.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri uriLast = Uri.parse(lastUrl);
				
				boolean hasScheme = false;
				String schemeLast = uriLast != null ? uriLast.getScheme() : null;
				if ("andromo".equals(schemeLast) 
						|| "tel".equals(schemeLast) 
						|| "mailto".equals(schemeLast) 
						|| "geo".equals(schemeLast) 
						|| "market".equals(schemeLast) 
						|| "vnd.youtube".equals(schemeLast) 
						|| "sms".equals(schemeLast) 
						|| "smsto".equals(schemeLast)) {
					hasScheme = true;
				}
				
				if (hasScheme) {
					handleUrl(webview, uriLast);
				} else {
					webview.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other URL is remembered and left for the WebView to load.
			lastUrl = url;
			return false;
		}
	}
	
    /**
     * The progress layout replaces the refresh icon while a page loads.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and falls through to the default handling only when
        // nothing is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        refreshItem = menu.findItem(R.id.refresh);
        // Restarts the spinner when the menu is created after a load has already begun.
        if (pageLoading) {
        	startRefreshAnimation();
        }
        
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.refresh) {
    		if (webView != null) {
    			// Loading currentUrl, rather than reloading, lets refresh after an error bring
    			// back the real page instead of about:blank.
    			if (currentUrl != null) {
    				webView.loadUrl(currentUrl);
    			} else {
    				webView.reload();
    			}
    		}
    		return true;
    	} else {
    		return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView by name through reflection; invokeWebViewMethod ignores the call if
        // the method is missing or fails.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// webView is null after a render-process crash, when it has already been destroyed.
    	if (webView != null) {
    		webView.destroy();
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
	public void onDelayedAdLoad() {
		// Load Ad here
		super.onDelayedAdLoad();
		// Loads the bottom ad into the same slot used by onCreate.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.BOTTOM);
	}
    
    /**
     * Calls the named no-argument WebView method on the current webView, doing nothing if webView
     * is null or the call cannot be made.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, so the name must match a public no-argument
                // WebView method.
                Method m = WebView.class.getMethod(name, new Class[] {});
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                /* Intentionally left empty */
            } catch (IllegalAccessException e) {
                /* Intentionally left empty */
            } catch (InvocationTargetException e) {
                /* Intentionally left empty */
            }
        }
    }
	
}
