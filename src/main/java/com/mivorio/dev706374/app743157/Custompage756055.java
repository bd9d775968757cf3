/*
 * Shows a WebView screen that loads a bundled asset page named by the launching intent, a saved
 * state, or a URL from a string resource, and decides where each link the page opens should go.
 * onCreate sets up the WebView, a PageChromeClient for storage quota and geolocation prompts, and
 * a PageWebViewClient that routes every navigation either into the WebView or out to another app
 * through intents, recording the last URL so an about:blank navigation can replay it. Page start
 * and finish toggle pageLoading and expand or collapse the refresh menu item. A geolocation prompt
 * that needs runtime permissions is held in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers request code 1. Pause and resume are passed on to the WebView
 * and to cookie syncing.
 */
package com.mivorio.dev706374.app743157;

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
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage756055 extends MivorioActivity {
  WebView webView;
  MenuItem refreshItem;
  /**
   * -1 means not yet resolved; onCreate fills it in once through ParentResolver.
   */
  int appNameResId = -1;
  private int savedIndex = -1;
  /**
   * While true, any scheme not matched earlier in handleUrlOverride goes through the generic
   * external-app branch, sms and smsto included. While false, sms and smsto use
   * launchIntentFromUri, and the asset and about:blank branches become reachable.
   */
  private boolean externalSchemesAllowed = true;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
   * menu can be built after a load has already begun.
   */
  private boolean pageLoading = false;
  /**
   * While false, WebView geolocation is not switched on and every prompt is answered with a
   * denial.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
   * together.
   */
  private boolean zoomControlsEnabled = true;
  /**
   * Both location permissions are requested together under request code 1, which
   * onRequestPermissionsResult matches.
   */
  private final static String[] PERMISSIONS_REQUIREMENT = new String[]{
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
  };
  /**
   * Static, so one checker serves every instance of this activity.
   */
  private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
  /**
   * Holds WebView's geolocation callback while a permission request or rationale dialog is still
   * open; it is answered and cleared in onRequestPermissionsResult.
   */
  private android.webkit.GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it. A
   * missing method or one that throws is silently ignored, and nothing happens while webView is
   * null.
   */
  private void invokeWebViewMethod(String method) {
    if (webView != null) {
      try {
        java.lang.reflect.Method webViewMethod = WebView.class.getMethod(method);

        webViewMethod.invoke(webView);
      } catch (NoSuchMethodException ignored) {
      } catch (IllegalAccessException ignored) {
      } catch (InvocationTargetException ignored) {
      }
    }
  }

  /**
   * Expands the refresh item's action view to show loading. This does nothing until
   * onCreateOptionsMenu has stored the item.
   */
  protected final void updateRefreshItem() {
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage756055_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Custom Page";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {

    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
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

    // Resolved only on the first creation; a value already set is kept.
    if (this.appNameResId == -1) {
      this.appNameResId = ParentResolver.resolve(this);
    }

    this.setToolbarTitle(R.string.Custompage756055_activity_title);
    // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished call
    // getInstance on it.
    CookieSyncManager.createInstance(this);
    this.webView = (WebView) findViewById(R.id.webView1);
    // The clients are attached before any load starts, so the first page already gets the prompt
    // handling and URL routing.
    this.webView.setWebChromeClient(new PageChromeClient());

    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }

    this.webView.setWebViewClient(new PageWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);

    this.webView.getSettings().setDatabaseEnabled(true);
    this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);

    // From Lollipop on, mixed HTTP/HTTPS content runs in compatibility mode and third-party
    // cookies are accepted for this WebView.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      //noinspection ConstantConditions
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }

    if (Build.VERSION.SDK_INT > 7) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Pinch zoom follows zoomControlsEnabled, but the on-screen zoom buttons stay hidden either
    // way.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomControlsEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);

    this.webView.getSettings().setSupportZoom(this.zoomControlsEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomControlsEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomControlsEnabled);

    // Downloads are handed to any app that can view the URL with its MIME type. If none exists,
    // IntentUtils.openUrl gets the bare URL instead.
    this.webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.parse(url), mimetype);

        try {
          Custompage756055.this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentUtils.openUrl(Custompage756055.this.webView.getContext(), url);
        }
      }
    });

    String fileName = "";
    Intent callingIntent = this.getIntent();
    if (callingIntent != null) {
      fileName = callingIntent.getStringExtra("com.mivorio.dev706374.app743157.NAVIGATION_PAGE");
    }
    if (fileName != null && !fileName.equals("")) {
      fileName = "file:///android_asset/Custompage756055" + fileName;
      this.webView.loadUrl(fileName);
    } else {
      if (savedInstanceState != null) {
        this.webView.restoreState(savedInstanceState);
      } else {
        this.webView.loadUrl(this.getString(R.string.Custompage756055_webview_content));
      }
    }

    // onDelayedAdLoad repeats this same call later.
    AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);

    // If a page began loading before the menu existed, the item is expanded right away so it
    // matches pageLoading.
    this.refreshItem = menu.findItem(R.id.refresh);

    if (this.pageLoading) this.updateRefreshItem();

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, @NonNull KeyEvent msg) {
    boolean handled = false;

    // Back first steps through the WebView's history. The activity only gets the key once there is
    // nothing left to go back to.
    if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
      this.webView.goBack();
      handled = true;
    } else {
      handled = super.onKeyDown(keyCode, msg);
    }

    return handled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    int itemId = item.getItemId();
    // Refresh is handled here even when webView is null, so the superclass never sees it.
    if (itemId == R.id.refresh) {
      handled = true;
      if (this.webView != null) {
        this.webView.reload();
      }
    } else {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Pauses the WebView through reflection and stops cookie syncing; onResume reverses both in
    // the same order after super.
    this.invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean isAllowed = false;

    // Only request code 1 with a pending callback and origin is handled here; anything else goes
    // to the superclass. Access is allowed only when at least one result came back and every
    // result is granted, so an empty array from a cancelled request counts as a denial. The
    // callback is answered without retaining, then cleared so a later result cannot reuse it.
    if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
      if (grantResults.length > 0) {
        isAllowed = true;

        for (int r : grantResults) {
          if (r != PackageManager.PERMISSION_GRANTED) {
            isAllowed = false;
            break;
          }
        }
      }

      this.pendingGeoCallback.invoke(this.pendingGeoOrigin, isAllowed, false);
      this.pendingGeoCallback = null;
      this.pendingGeoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

  }

  @Override
  protected void onResume() {
    super.onResume();

    this.invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Fills the bundle that onCreate passes to restoreState when no asset page is requested.
    this.webView.saveState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.webview_main);
  }

  private final class PageChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the page's estimate, so an estimate of 5 MB gives a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

      if (Custompage756055.this.geolocationEnabled) {
        boolean canAccessLocation = false;

        if (ContextCompat.checkSelfPermission(Custompage756055.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(Custompage756055.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

          canAccessLocation = true;
        }

        if (canAccessLocation) {
          callback.invoke(origin, true, false);
        } else {
          Custompage756055.this.pendingGeoCallback = callback;
          Custompage756055.this.pendingGeoOrigin = origin;

          if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage756055.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Custompage756055.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            String location_permission_request = Custompage756055.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onPermissionsClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    Custompage756055.this.pendingGeoCallback.invoke(Custompage756055.this.pendingGeoOrigin, false, false);
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Custompage756055.this, PERMISSIONS_REQUIREMENT, 1);
                    break;
                  default:
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                Custompage756055.this.pendingGeoCallback.invoke(Custompage756055.this.pendingGeoOrigin, false, false);
              }
            };

            new AlertDialog.Builder(Custompage756055.this).setMessage(location_permission_request).setPositiveButton(android.R.string.ok, onPermissionsClickListener).setNegativeButton(android.R.string.cancel, onPermissionsClickListener).setOnCancelListener(onCancelListener).create().show();
          } else {
            ActivityCompat.requestPermissions(Custompage756055.this, PERMISSIONS_REQUIREMENT, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  private final class PageWebViewClient extends WebViewClient {
    /**
     * The URL most recently handled or loaded. The about:blank branch of handleUrlOverride replays
     * it.
     */
    String lastUrl = "";

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Clears the loading state, collapses the refresh item and flushes cookies to storage once
      // the page is done.
      Custompage756055.this.pageLoading = false;
      if (Custompage756055.this.refreshItem != null) MenuItemCompat.collapseActionView(Custompage756055.this.refreshItem);
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Custompage756055.this.pageLoading = true;
      updateRefreshItem();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // On API 24 and later the request form is routed through the same handler as the string form
      // below.
      return handleUrlOverride(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean shouldOverride = false;

      // A null or empty URL is overridden, so the WebView loads nothing and lastUrl takes that
      // value.
      if (url == null || url.equals("")) {
        this.lastUrl = url;
        shouldOverride = true;
      } else {
        shouldOverride = handleUrlOverride(view, Uri.parse(url));
      }

      return shouldOverride;
    }

    /**
     * Returns true when the app has handled the URL itself, so the WebView does not load it, and
     * false to let the WebView load it. The branches are checked in order, so a URL that
     * requiresExternalApp accepts never reaches the scheme checks. While externalSchemesAllowed is
     * true the generic branch catches everything left, so the later branches run only when it is
     * false.
     */
    private boolean handleUrlOverride(WebView view, Uri url) {
      boolean shouldOverride = false;

      String scheme = url.getScheme();
      String urlString = url.toString();

      // The URL is recorded and overridden even when opening it fails; the failure only shows a
      // toast.
      if (UrlUtils.requiresExternalApp(url)) {
        if (!IntentUtils.tryOpenUri(Custompage756055.this, url)) {
          Toast.makeText(Custompage756055.this.getApplicationContext(), Custompage756055.this.getString(R.string.failed_to_open_url, UrlUtils.displayString(url)), Toast.LENGTH_SHORT).show();
        }

        this.lastUrl = url.toString();
        shouldOverride = true;
      } else if ("tel".equals(scheme)) {
        // tel links open the dialer with the number filled in rather than calling it.
        this.launchIntentForUri(Intent.ACTION_DIAL, UriUtils.sanitize(UrlUtils.cleanPhoneUri(url), 5432), R.string.dialer_not_available);
        shouldOverride = true;
      } else if (!Custompage756055.this.externalSchemesAllowed && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        this.launchIntentFromUri(UriUtils.sanitize(url, 5432), scheme);
        shouldOverride = true;
      } else if ("mailto".equals(scheme)) {
        this.launchIntentForUri(Intent.ACTION_VIEW, UriUtils.sanitize(url, 5418), R.string.no_email_clients_configured);
        shouldOverride = true;
      } else if ("geo".equals(scheme)) {
        this.launchIntentForUri(Intent.ACTION_VIEW, UriUtils.sanitize(url, 5418), R.string.no_app_found_to_open_map_location);
        shouldOverride = true;
      } else if ("market".equals(scheme)) {
        this.launchIntentForUri(Intent.ACTION_VIEW, UriUtils.sanitize(url, 5432), R.string.no_app_found_to_open_market_link);
        shouldOverride = true;
      } else if ("vnd.youtube".equals(scheme)) {
        this.launchIntentForUri(Intent.ACTION_VIEW, UriUtils.sanitize(url, 5383), R.string.no_app_found_to_open_url);
        shouldOverride = true;
      } else if (Custompage756055.this.externalSchemesAllowed) {
        Uri normalizedUrl = null;
        String normalizedUrlString = null;

        try {
          // Web URLs load in the WebView. Any other scheme is normalised and handed to
          // IntentUtils.openUrl, and a missing handler only shows a toast.
          if (UrlUtils.isWebUrl(url)) {
            this.lastUrl = urlString;
            shouldOverride = false;
          } else {
            normalizedUrl = UriUtils.normalize(url);
            normalizedUrlString = normalizedUrl.toString();

            try {
              IntentUtils.openUrl(view.getContext(), normalizedUrlString);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(Custompage756055.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = normalizedUrlString;
            shouldOverride = true;
          }
        } catch (Exception e) {
          // On any other failure the toast shows the best form on hand: the shortened web URL, the
          // normalised URL if normalising worked, or else the raw URL. The URL is still
          // overridden.
          if (UrlUtils.isWebUrl(url)) {
            Toast.makeText(Custompage756055.this.getApplicationContext(), Custompage756055.this.getString(R.string.failed_to_open_url, UrlUtils.shortenForDisplay(UrlUtils.displayString(url))), Toast.LENGTH_SHORT).show();
            this.lastUrl = urlString;
            shouldOverride = true;
          } else if (normalizedUrl != null) {
            Toast.makeText(Custompage756055.this.getApplicationContext(), Custompage756055.this.getString(R.string.failed_to_open_url, UrlUtils.displayString(normalizedUrl)), Toast.LENGTH_SHORT).show();
            this.lastUrl = normalizedUrlString;
            shouldOverride = true;
          } else {
            Toast.makeText(Custompage756055.this.getApplicationContext(), Custompage756055.this.getString(R.string.failed_to_open_url, UrlUtils.displayString(url)), Toast.LENGTH_SHORT).show();
            this.lastUrl = urlString;
            shouldOverride = true;
          }
        }

        return shouldOverride;
      } else if ("file:///android_asset/webkit/".equals(urlString)) {
        shouldOverride = false;
      } else if ("about:blank".equalsIgnoreCase(urlString)) {
        // If lastUrl had one of the listed app schemes, that URL goes through handleUrlOverride
        // again, so a mailto link followed by about:blank relaunches the mail intent. Otherwise
        // the WebView reloads lastUrl in place of the blank page.
        boolean potentialMivorioUrl = false;

        Uri lastUrlUri = Uri.parse(this.lastUrl);
        if (lastUrlUri != null) {
          String lastUrlScheme = lastUrlUri.getScheme();
          if ("mivorio".equals(lastUrlScheme) ||
              "tel".equals(lastUrlScheme) ||
              "mailto".equals(lastUrlScheme) ||
              "geo".equals(lastUrlScheme) ||
              "market".equals(lastUrlScheme) ||
              "vnd.youtube".equals(lastUrlScheme) ||
              "sms".equals(lastUrlScheme) ||
              "smsto".equals(lastUrlScheme)) {

            potentialMivorioUrl = true;
          }
        }

        if (potentialMivorioUrl) {
          this.handleUrlOverride(view, lastUrlUri);
          shouldOverride = true;
        } else {
          view.loadUrl(this.lastUrl);
          shouldOverride = true;
        }
      } else {
        // Anything left over loads in the WebView and is remembered as the last URL.
        this.lastUrl = url.toString();
        shouldOverride = false;
      }
      return shouldOverride;
    }

    private boolean launchIntentForUri(String action, Uri uri, @StringRes int messageId) {
      boolean success = false;

      // lastUrl is set before the launch so an about:blank replay can find it even if the launch
      // fails. A messageId of 0 means no toast on failure.
      this.lastUrl = uri.toString();
      try {
        Custompage756055.this.startActivity(new Intent(action, uri));
        success = true;
      } catch (Exception e) {
        if (messageId != 0)
          Toast.makeText(Custompage756055.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        success = false;
      }
      return success;
    }

    private boolean launchIntentFromUri(Uri urlUri, String scheme) {
      boolean success = false;

      // The intent is built from both the URI and its scheme by IntentUtils.buildIntent, and any
      // failure shows the generic no-app toast.
      this.lastUrl = urlUri.toString();

      try {
        Custompage756055.this.startActivity(IntentUtils.buildIntent(urlUri, scheme));
        success = true;
      } catch (Exception e) {
        Toast.makeText(Custompage756055.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        success = false;
      }

      return success;
    }
  }
}
