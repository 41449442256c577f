/*
 * Builds the screen in code: a JavaScript-enabled WebView whose finished-load callback goes to
 * onCalculatorReady, then loads index.html from the assets; both hooks are empty here.
 */
package io.torlania.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The calculator screen: one WebView that shows the page from the assets. A subclass adds its
 * bridges before the page loads and is told when the page has finished loading.
 */
public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        onCalculatorReady(view);
      }
    });
    // Kept before loadUrl: interfaces added with addJavascriptInterface appear to the page only
    // from its next load.
    configureAdditionalBridges(webView);
    setContentView(webView);
    webView.loadUrl("file:///android_asset/index.html");
  }

  protected void configureAdditionalBridges(WebView webView) {
  }

  protected void onCalculatorReady(WebView webView) {
  }
}
