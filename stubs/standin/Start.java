// The start: opens the app in Robolectric with the stand-ins up and the device online, then does
// the page's actions that stubs/start.sh passes in START_ACTIONS (one word a line): activate KEY,
// deactivate, buy LANG, check, download, install LANG. After each it prints what the page reads
// from TorlaNiaLicense.getState() and TorlaNiaUpdates.getState() once the work is done.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import io.torlania.mobile.LicensedPayhipActivity;
import io.torlania.mobile.updates.UpdateController;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    String served = System.getenv("UPDATES_DIR");
    Host.up(new File(served == null ? "updates" : served));
    Host.online(true);
    Activity app = Host.open().get();
    WebView page = Host.page(app);
    LicensedPayhipActivity.LicensingBridge license =
        (LicensedPayhipActivity.LicensingBridge) shadowOf(page).getJavascriptInterface("TorlaNiaLicense");
    LicensedPayhipActivity.PurchaseBridge purchase =
        (LicensedPayhipActivity.PurchaseBridge) shadowOf(page).getJavascriptInterface("TorlaNiaPurchase");
    UpdateController.Bridge updates = (UpdateController.Bridge) shadowOf(page).getJavascriptInterface("TorlaNiaUpdates");
    print("open", license, updates);
    String actions = System.getenv("START_ACTIONS");
    Iterator<String> words = Arrays.asList(actions == null || actions.isEmpty() ? new String[0] : actions.split("\n")).iterator();
    while (words.hasNext()) {
      String action = words.next();
      String argument = action.matches("activate|buy|install") ? words.next() : null;
      switch (action) {
        case "activate": license.activate(argument); break;
        case "deactivate": license.deactivate(); break;
        case "buy": purchase.openPurchase(argument); break;
        case "check": updates.check(); break;
        case "download": updates.download(); break;
        case "install": updates.install(argument); break;
        default: throw new IllegalArgumentException("unknown action: " + action);
      }
      print(argument == null ? action : action + " \"" + argument + "\"", license, updates);
      if (action.equals("buy")) {
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println(opened != null ? "opened: " + opened.getData() : "toast: " + ShadowToast.getTextOfLatestToast());
      }
      if (action.equals("download")) {
        System.out.println("verified APK kept: " + UpdateController.apk(app).exists());
      }
    }
  }

  private static void print(String action, LicensedPayhipActivity.LicensingBridge license, UpdateController.Bridge updates)
      throws Exception {
    Host.settle(license::getState);
    Host.settle(updates::getState);
    System.out.println("> " + action);
    System.out.println("TorlaNiaLicense.getState(): " + license.getState());
    System.out.println("TorlaNiaUpdates.getState(): " + updates.getState());
  }
}
