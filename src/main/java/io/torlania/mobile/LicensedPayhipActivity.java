/*
 * Adds licensing, purchase and update support to the main activity's WebView page.
 * configureAdditionalBridges creates the license store, license client and update controller, then
 * registers the licensing and purchase bridges; onCalculatorReady later injects the licensing and
 * updates scripts and starts an update check. Activate and deactivate calls from the page run one
 * at a time on a background thread. The page is asked to refresh before and after each run, so it
 * can re-read state through getState.
 */
package io.torlania.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import io.torlania.mobile.licensing.LicenseClient;
import io.torlania.mobile.licensing.LicenseStore;
import io.torlania.mobile.updates.UpdateController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class LicensedPayhipActivity extends MainActivity {
  /**
   * A single thread, so license network calls run one after another and off the UI thread.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Set while an activate or deactivate runs; a request that arrives meanwhile is dropped, not
   * queued.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  private LicenseStore licenseStore;
  private LicenseClient client;
  private WebView page;
  private UpdateController updates;
  /**
   * Volatile because the executor thread writes it and the bridge thread reads it in state().
   */
  private volatile String lastError = "";

  @Override
  protected void configureAdditionalBridges(WebView webView) {
    updates = new UpdateController(this, webView);
    page = webView;
    licenseStore = new LicenseStore(this);
    client = new LicenseClient(licenseStore);
    webView.addJavascriptInterface(new LicensingBridge(), "TorlaNiaLicense");
    webView.addJavascriptInterface(new PurchaseBridge(), "TorlaNiaPurchase");
  }

  @Override
  protected void onCalculatorReady(WebView webView) {
    // Read failures are swallowed, so a missing script leaves that feature absent while the update
    // check still runs.
    try (InputStream in = getAssets().open("licensing.js");
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int read;
      while ((read = in.read(chunk)) != -1) {
        out.write(chunk, 0, read);
      }
      webView.evaluateJavascript(out.toString(StandardCharsets.UTF_8.name()), null);
    } catch (Exception ignored) {
    }
    try (InputStream in = getAssets().open("updates.js");
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int read;
      while ((read = in.read(chunk)) != -1) {
        out.write(chunk, 0, read);
      }
      webView.evaluateJavascript(out.toString(StandardCharsets.UTF_8.name()), null);
    } catch (Exception ignored) {
    }
    updates.check(true);
  }
  public final class LicensingBridge {
    @JavascriptInterface public String getState() { return state(); }
    @JavascriptInterface public boolean isPro() { return licenseStore.isPro(); }
    @JavascriptInterface public void activate(String value) { operation(value, false); }
    @JavascriptInterface public void deactivate() { operation(null, true); }
  }

  public final class PurchaseBridge {
    @JavascriptInterface
    public void openPurchase(String language) {
      runOnUiThread(() -> {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://payhip.com/b/xHlfe"));
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
          // Any language code other than the three handled falls back to English.
          String message = "lt".equals(language)
              ? "PRO pirkimo puslapiui atverti reikia naršyklės."
              : "no".equals(language)
                  ? "Installer en nettleser for å åpne kjøpssiden for PRO."
                  : "pl".equals(language)
                      ? "Do otwarcia strony zakupu PRO potrzebna jest przeglądarka."
                      : "Install a browser to open the PRO purchase page.";
          Toast.makeText(LicensedPayhipActivity.this, message, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  private String state() {
    JSONObject value = licenseStore.state();
    // Adds busy and error to the store's state; if put fails, the store state is returned without
    // them.
    try { value.put("busy", busy.get()).put("error", lastError); } catch (Exception ignored) {}
    return value.toString();
  }

  private void notifyPage() {
    runOnUiThread(() -> {
      WebView target = page;
      // page is nulled in onDestroy, so a refresh posted late by a background run skips a finished
      // activity.
      if (target != null && !isFinishing() && !isDestroyed()) {
        target.evaluateJavascript("window.TorlaNiaLicenseUI&&TorlaNiaLicenseUI.refresh()", null);
      }
    });
  }

  private void operation(String key, boolean deactivate) {
    // Claims the flag atomically: after two quick activate taps, only one request runs and the
    // second returns at once.
    if (!busy.compareAndSet(false, true)) return;
    lastError = "";
    notifyPage();
    executor.execute(() -> {
      try {
        if (deactivate) client.deactivate();
        else client.activate(key);
      } catch (Exception e) {
        // Only short upper-case error codes are passed on to the page.
        String code = e.getMessage();
        // A message such as "INVALID_LICENSE" is passed on; a null message or one like
        // "empty_response" becomes SERVICE_UNAVAILABLE.
        lastError = code != null && code.matches("[A-Z_]{3,50}") ? code : "SERVICE_UNAVAILABLE";
      } finally {
        // Cleared before notifying, so the refreshed page sees busy false together with the final
        // error.
        busy.set(false);
        notifyPage();
      }
    });
  }

  @Override protected void onDestroy() {
    if (updates != null) updates.close();
    executor.shutdownNow();
    page = null;
    super.onDestroy();
  }
}
