/*
 * Hosts a WebView that loads a URL supplied by subclasses, after filling tokens in it with
 * location or postal code, temperature units and the session id. onCreateView inflates the layout
 * and configures the WebView through onWebViewCreated. It then wires in a FirstPageFinishWebClient
 * with a signal extension and a JavaScript bridge, and computes the target URL. The URL is loaded
 * at once only if the fragment is visible to the user; otherwise setUserVisibleHint loads it
 * later. The client's page callback shows the WebView and records a page-view event, and open
 * signals start the intents they resolve.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Base fragment hosting a {@link WebView} that loads a subcategory's target URL.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class SubcategoryBaseWebViewFragment extends SubcategoryBaseFragment
implements FirstPageFinishWebClient.FirstPageCallback, SignalReceiver {
  /**
   * Name under which InternalJSInterface is exposed to page JavaScript in onCreateView.
   */
  private static final String DOAPP_INTERNAL_KEY = "obdaro_internal";
  private static final String DOAPP_INFO_KEY = "obdaro_info";

  private String defaultPostalCode;

  /**
   * Lets page scripts change the web client's load mode. It holds the client through a
   * WeakReference, so each method does nothing once that client has been collected.
   */
  public static class InternalJSInterface {

    private final WeakReference<FirstPageFinishWebClient> wClient;

    public InternalJSInterface(FirstPageFinishWebClient client) {
      wClient = new WeakReference<>(client);
    }

    @JavascriptInterface
    public void forceExternalLoad(){
      FirstPageFinishWebClient client = wClient.get();
      if (client != null) {
        client.setLoadMode(1);
      }
    }

    @JavascriptInterface
    public void forceInternalLoad(){
      FirstPageFinishWebClient client = wClient.get();
      if (client != null) {
        client.setLoadMode(2);
      }
    }

    @JavascriptInterface
    public void forceNormalLoad(){
      FirstPageFinishWebClient client = wClient.get();
      if (client != null) {
        client.setLoadMode(0);
      }
    }
  }

  private String mTargetUrl = null;

  private InternalJSInterface mJsInterface = null;

  private WebView mWebView = null;
  private String mWeatherPostalCode;
  
  /**
   * Must run after mWebView is assigned, because it changes the view's settings and background. A
   * null base URL returns null, which leaves triggerUrlLoad with nothing to load, but zoom
   * controls are still enabled. URLs ending in gif, jpg or png get a fixed grey background.
   */
  private String convertToTargetUrl(Context context, String baseUrl) {
    String targetUrl = null;
    if(baseUrl != null) {
      MLNSession instance = MLNSession.getExistingInstance(context);
      String runId = instance.getSessionId();
      targetUrl = getUrlWithReplacements(MobileLocalNews.getSharedPreferences(context),baseUrl,runId);
      if(targetUrl.endsWith("gif") || targetUrl.endsWith("jpg") || targetUrl.endsWith("png")) {
        mWebView.setBackgroundColor(0xffe9e9e9);
      }
    }
    mWebView.getSettings().setBuiltInZoomControls(true);
    return targetUrl;
  }

  protected InternalJSInterface getJavascriptInterface() {
    return mJsInterface;
  }

  /**
   * An unparseable URL is returned unchanged. Otherwise location is filled in one of three ways:
   * from the detected device location when that setting is on; else from the override postal code;
   * else latitude and longitude become "-999" and the postal code becomes the literal
   * _DEFAULT_POSTAL_CODE_ token. The units value becomes "us" for imperial and "metric" for
   * anything else. The run id is filled only when the session has one.
   */
  private String getUrlWithReplacements(SharedPreferences sp, String baseUrl, String runId) {
    Optional<ModifiableURL> oUrl = ModifiableURL.tryParse(baseUrl);
    if(oUrl.isPresent()) {
      ModifiableURL modifiableURL = oUrl.get();

      if (Persistence.shouldUseDeviceLocation(sp)) {
        Location detectedLocation = MobileLocalNews.getDetectedLocation();
        modifiableURL.replaceFirstMatchingValue("_LATITUDE_", Double.toString(detectedLocation.getLatitude()));
        modifiableURL.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(detectedLocation.getLongitude()));
      } else {
        Optional<String> postalCodeOverride = Persistence.getOverridePostalCode(sp);

        if (postalCodeOverride.isPresent()) {
          modifiableURL.replaceFirstMatchingValue("_POSTAL_CODE_", postalCodeOverride.get());
        } else {
          modifiableURL.replaceFirstMatchingValue("_LATITUDE_", "-999");
          modifiableURL.replaceFirstMatchingValue("_LONGITUDE_", "-999");
          modifiableURL.replaceFirstMatchingValue("_POSTAL_CODE_", "_DEFAULT_POSTAL_CODE_");
        }
      }

      WeatherService.Units units = MobileLocalNews.getWeatherModule().getState().getTemperatureUnit();
      modifiableURL.replaceFirstMatchingValue("units", units.equals(WeatherService.Units.IMPERIAL) ? "us" : "metric");
      if(runId != null) {
        modifiableURL.replaceFirstMatchingValue("_RUN_ID_", runId);
      }
      return modifiableURL.toString();
    } else {
      return baseUrl;
    }
  }

  /**
   * Subclasses may override this to return null, in which case onCreateView sets no chrome client.
   */
  protected WebChromeClient getWebChromeClient(Context context) {
    return new DefaultChromeClient(null);
  }
  
  protected FirstPageFinishWebClient getWebViewClient(FirstPageFinishWebClient.FirstPageCallback callback) {
    return new FirstPageFinishWebClient(callback);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onPause() {
    super.onPause();
    stopWebView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  /**
   * onPause and onResume are called by reflection, and any exception is swallowed. pauseTimers
   * acts on all WebViews in the process, so the resumeTimers call right after leaves timers
   * running, and the view itself ends up resumed.
   */
  private void stopWebView() {
    if(mWebView != null) {
      try {
        Timber.d("Calling onPause on internal webview: " + this);
        WebView.class.getMethod("onPause").invoke(mWebView);
        mWebView.pauseTimers();
        mWebView.resumeTimers();
        WebView.class.getMethod("onResume").invoke(mWebView);
      } catch (Exception e) {
      }
    }
  }

  protected int getLayoutResource() {
    return R.layout.web_view_fragment;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // With no container there is nothing to attach to, so no view is built and null is returned.
    if(container != null) {
      View view = inflater.inflate(getLayoutResource(), container, false);
      // A view built again replaces the WebView of the previous one, which is released here.
      if (mWebView != null) {
        mWebView.destroy();
      }
      mWebView = view.findViewById(R.id.webView);
      Context context = container.getContext();

      // onWebViewCreated works on the mWebView field rather than its argument, so it must follow
      // the assignment above.
      onWebViewCreated(mWebView);

      // The fragment is passed as the page callback, so onPageLoaded receives page-finished events
      // from this client.
      FirstPageFinishWebClient webViewClient = getWebViewClient(this);
      webViewClient.addExtension(new MLNSignalExtension(this));
      mJsInterface = new InternalJSInterface(webViewClient);
      mWebView.addJavascriptInterface(mJsInterface, DOAPP_INTERNAL_KEY);
      mWebView.setWebViewClient(webViewClient);
      WebChromeClient webChromeClient = getWebChromeClient(getActivity());
      if (webChromeClient != null) {
        mWebView.setWebChromeClient(webChromeClient);
      }
      // The subclass URL is resolved here, and the load itself waits until the fragment is visible
      // to the user.
      mTargetUrl = convertToTargetUrl(context, getTargetUrl());

      Timber.d("Using URL: %s", mTargetUrl);
      if (getUserVisibleHint()) {
        triggerUrlLoad();
      }
      return view;
    }
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mWebView != null) {
      mWebView.destroy();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (mWebView != null) {
      // Zoom is disabled in landscape and enabled otherwise
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        mWebView.getSettings().setSupportZoom(false);
      } else {
        mWebView.getSettings().setSupportZoom(true);
      }
    }
  }

  @Override
  public void onPageLoaded(WebView view, String url) {

    // IF we were hidden currently show it:
    if (mWebView.getVisibility() == View.GONE) {
      mWebView.setVisibility(View.VISIBLE);
    }

    Context context = view.getContext();

    MLNSession session = MLNSession.getExistingInstance(context);

    Event pageViewEvent = session.getEventFactory().createWebPageViewedEvent(url);

    session.recordEvent(pageViewEvent);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("FAKE_KEY", "FAKE_VALUE");
    super.onSaveInstanceState(outState);
  }

  /**
   * Turns on JavaScript, DOM storage and databases and bypasses the cache. The touch listener
   * returns false, so the WebView still receives each touch after focus is requested.
   */
  protected void onWebViewCreated(WebView webView) {
    mWebView.setFocusable(true);
    mWebView.setFocusableInTouchMode(true);
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setUseWideViewPort(true);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
    mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    mWebView.getSettings().setDomStorageEnabled(true);
    mWebView.getSettings().setDatabaseEnabled(true);

    mWebView.getSettings().setDisplayZoomControls(false);
    mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    mWebView.requestFocus(View.FOCUS_DOWN);
    // Take focus on touch if the view does not have it yet
    mWebView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_UP:
            if (!v.hasFocus()) {
              v.requestFocus();
            }
            break;
          default:
            break;
        }
        return false;
      }
    });
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser && mWebView != null) {
      triggerUrlLoad();
    }
  }

  /**
   * Skips the load when the WebView already shows the target URL. For example, a tab that becomes
   * visible again after its first load is not reloaded.
   */
  private void triggerUrlLoad() {
    String existingUrl = mWebView.getUrl();
    if (mTargetUrl != null && !Objects.equal(existingUrl, mTargetUrl)) {
      mWebView.loadUrl(mTargetUrl);
    }
  }

  @Override
  public void onNavigationSignal(NavigationSignal nSignal) {
  }

  @Override
  public void onOpenSignal(final OpenSignal openSignal) {
    final Context c = getActivity();
    if(c != null) {
      Optional<Intent> intentToOpen = openSignal.getIntent(c, null, null, null);
      if(intentToOpen.isPresent()) {
        openSignal.handleIntent(c,intentToOpen.get());
      }
    }
  }

  @Override
  public void onReadySignal() {
  }

  @Override
  public void onAppEventSignal(AppEventSignal appEventSignal) {
  }

  /**
   * May return null, in which case convertToTargetUrl returns null and no page is loaded.
   */
  protected abstract String getTargetUrl();
}
