package io.torlania.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import io.torlania.mobile.updates.UpdateController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public class AppTest {
  /** Keeps every script that the app evaluates in the page, in order. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Filled on the UI thread by every evaluateJavascript call, including those made while
     * Host.open finishes the page load in setUp.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // Passes the call on so that the stock shadow still records the last script for
      // getLastEvaluatedJavascript.
      super.evaluateJavascript(script, callback);
    }
  }

  private ActivityController<?> controller;
  private LicensedPayhipActivity app;
  private WebView page;

  @Before
  public void setUp() throws Exception {
    Host.up(new File("target/test-updates"));
    controller = Host.open();
    // The cast holds only while the manifest's launcher is LicensedPayhipActivity, because
    // Host.open takes the class from the launch intent.
    app = (LicensedPayhipActivity) controller.get();
    page = Host.page(app);
  }

  /**
   * Reads the raw asset as UTF-8 so it can be compared character for character with the injected
   * script.
   */
  private static String asset(String name) throws Exception {
    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void openingLoadsThePageAndInjectsLicensingThenUpdates() throws Exception {
    assertEquals("io.torlania.mobile.payhip", app.getPackageName());
    assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
    assertTrue(page.getSettings().getJavaScriptEnabled());
    for (String bridge : new String[] {"TorlaNiaLicense", "TorlaNiaPurchase", "TorlaNiaUpdates"}) {
      assertNotNull(bridge, shadowOf(page).getJavascriptInterface(bridge));
    }
    List<String> scripts = ((RecordingWebView) Shadow.extract(page)).scripts;
    // Exact list equality fixes both content and order: licensing.js is evaluated before
    // updates.js, and no other script is evaluated while opening.
    assertEquals(List.of(asset("licensing.js"), asset("updates.js")), scripts);
    UpdateController.Bridge updates = (UpdateController.Bridge) shadowOf(page).getJavascriptInterface("TorlaNiaUpdates");
    // getState returns a JSON string; its installed field must be 8.3.1, the same value
    // UpdatesTest expects.
    assertEquals("8.3.1", new JSONObject(updates.getState()).getString("installed"));
  }

  @Test
  public void eachResourceIdOfRResolvesToItsResource() throws Exception {
    Resources resources = app.getResources();
    // Walks every nested class of R and every field in it; a field whose id resolves to another
    // entry name or type fails, with the field name as the message.
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field field : type.getDeclaredFields()) {
        int id = field.getInt(null);
        assertEquals(field.getName(), resources.getResourceEntryName(id));
        assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
      }
    }
  }

  @Test
  public void buyOpensThePurchasePageInABrowser() {
    ((LicensedPayhipActivity.PurchaseBridge) shadowOf(page).getJavascriptInterface("TorlaNiaPurchase")).openPurchase("lt");
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("https://payhip.com/b/xHlfe"), intent.getData());
    // The BROWSABLE category limits the intent to activities that accept links from a browser.
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test
  public void buyWithoutABrowserShowsAToastInThePageLanguage() {
    // With checks on, startActivity throws when no activity resolves the intent, as on a device
    // without a browser, which is the path that shows the toast.
    shadowOf(app.getApplication()).checkActivities(true);
    LicensedPayhipActivity.PurchaseBridge purchase =
        (LicensedPayhipActivity.PurchaseBridge) shadowOf(page).getJavascriptInterface("TorlaNiaPurchase");
    // Languages without their own text, such as de, and a null language both fall back to the
    // English message.
    String[][] cases = {{"lt", "PRO pirkimo puslapiui atverti reikia naršyklės."},
        {"no", "Installer en nettleser for å åpne kjøpssiden for PRO."},
        {"pl", "Do otwarcia strony zakupu PRO potrzebna jest przeglądarka."},
        {"de", "Install a browser to open the PRO purchase page."}, {null, "Install a browser to open the PRO purchase page."}};
    for (String[] language : cases) {
      purchase.openPurchase(language[0]);
      assertEquals(language[0], language[1], ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void afterCloseNoRequestRunsAndThePageIsLeftAlone() throws Exception {
    LicensedPayhipActivity.LicensingBridge license =
        (LicensedPayhipActivity.LicensingBridge) shadowOf(page).getJavascriptInterface("TorlaNiaLicense");
    UpdateController.Bridge updates = (UpdateController.Bridge) shadowOf(page).getJavascriptInterface("TorlaNiaUpdates");
    Host.online(true);
    // The refresh at its end is queued for the UI thread, which runs it only after the close.
    license.activate(" ");
    // Waits on this thread without idling the main looper, so the refresh queued at the end stays
    // unrun.
    while (new JSONObject(license.getState()).getBoolean("busy")) {
      Thread.sleep(5);
    }
    // Destroys the activity through the full lifecycle so that its close handling runs before any
    // queued work.
    controller.pause().stop().destroy();
    List<String> scripts = ((RecordingWebView) Shadow.extract(page)).scripts;
    // Any script evaluated from here on, the queued licensing refresh or an update result, would
    // raise this count.
    int before = scripts.size();
    updates.check();
    // Running the main looper now delivers everything queued, including the licensing refresh; the
    // unchanged count shows none of it reached the page.
    shadowOf(Looper.getMainLooper()).idle();
    // Status idle means check started no request once the activity was destroyed.
    assertEquals("idle", new JSONObject(updates.getState()).getString("status"));
    assertEquals(before, scripts.size());
  }
}
