package io.torlania.mobile.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import io.torlania.mobile.LicensedPayhipActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {
  /**
   * The script the bridge evaluates to make the page reread the state; the && makes it a no-op
   * when the page has not defined TorlaNiaLicenseUI.
   */
  private static final String REFRESH = "window.TorlaNiaLicenseUI&&TorlaNiaLicenseUI.refresh()";

  private Activity app;
  private WebView page;
  private LicensedPayhipActivity.LicensingBridge license;
  private File grant;

  @Before
  public void setUp() throws Exception {
    Host.up(new File("target/test-updates"));
    app = Host.open().get();
    page = Host.page(app);
    license = (LicensedPayhipActivity.LicensingBridge) shadowOf(page).getJavascriptInterface("TorlaNiaLicense");
    // Tests write, corrupt and delete this file directly, so its name must match the one the app
    // reads.
    grant = new File(app.getNoBackupFilesDir(), "payhip-license-v1.json");
  }

  private JSONObject state() throws Exception {
    return new JSONObject(Host.settle(license::getState));
  }

  /**
   * Builds a three-part token in which only the header varies; the middle and last parts are
   * fixed.
   */
  private static String token(String header) {
    // URL-safe alphabet, no = padding and no line breaks, the form a token header takes.
    int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    return Base64.encodeToString(header.getBytes(StandardCharsets.UTF_8), flags) + ".e30.c2ln";
  }

  private void saveGrant(String token) throws Exception {
    // Overwrites any earlier grant, so each step of a test sees only the token written last.
    Files.write(grant.toPath(), new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void stateShowsNoLicenceAndNoDeviceKeyAtFirst() throws Exception {
    JSONObject state = state();
    assertFalse(state.getBoolean("pro"));
    assertFalse(license.isPro());
    assertEquals("GRANT_MISSING", state.getString("restoreStatus"));
    assertFalse(state.getBoolean("savedGrantPresent"));
    assertEquals("ABSENT", state.getString("deviceKeyStatus"));
    assertEquals("", state.getString("deviceId"));
    assertFalse(state.getBoolean("busy"));
    assertEquals("", state.getString("error"));
  }

  @Test
  public void activateSignsTheChallengeAndPassesOnTheServersRefusal() throws Exception {
    // Surrounding spaces do not make the key invalid: this call still reaches the server, whose
    // refusal is checked below.
    license.activate("  ABCD-1234-EFGH-5678 ");
    // A call made while busy is dropped.
    license.activate(" ");
    // Idling once, before the request returns, runs the refresh queued when the call began; busy
    // still being true shows the request is in flight.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(REFRESH, shadowOf(page).getLastEvaluatedJavascript());
    assertTrue(new JSONObject(license.getState()).getBoolean("busy"));
    JSONObject state = state();
    // The server's own error code is passed to the page unchanged.
    assertEquals(StandInServer.REFUSED, state.getString("error"));
    assertEquals("PRESENT", state.getString("deviceKeyStatus"));
    // The device id is 64 lower-case hex digits, which is 32 bytes.
    assertTrue(state.getString("deviceId").matches("[0-9a-f]{64}"));
    assertFalse(state.getBoolean("pro"));
  }

  @Test
  public void keysOfTheWrongFormatNeverReachTheServer() throws Exception {
    // A followed by 99 zeros makes 100 characters, accepted; the second list adds one more zero
    // for 101, rejected.
    String hundred = "A" + "0".repeat(99);
    // Keys that pass the format check are sent and come back with the server's refusal; ABCD1234
    // shows 8 characters is enough.
    for (String key : new String[] {"ABCD1234", hundred}) {
      license.activate(key);
      assertEquals(key, StandInServer.REFUSED, state().getString("error"));
    }
    // Blank, null, 7 characters, a leading hyphen, an inner space and 101 characters all fail
    // locally with INVALID_LICENSE, before any request.
    for (String key : new String[] {" ", null, "ABCD123", "-ABCD1234", "ABCD 1234", hundred + "0"}) {
      license.activate(key);
      assertEquals(key, "INVALID_LICENSE", state().getString("error"));
    }
  }

  @Test
  public void savedGrantIsCheckedAgainEachTimeTheStateIsRead() throws Exception {
    // A well-formed header naming another key id gives CONFIGURATION_MISMATCH, not GRANT_INVALID.
    saveGrant(token("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"other\"}"));
    assertEquals("CONFIGURATION_MISMATCH", state().getString("restoreStatus"));
    // A fourth dot-separated part makes the token malformed.
    saveGrant(token("{}") + ".");
    assertEquals("GRANT_INVALID", state().getString("restoreStatus"));
    // An unparseable file still counts as a saved grant present, though it is invalid and gives no
    // PRO.
    Files.write(grant.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
    JSONObject state = state();
    assertEquals("GRANT_INVALID", state.getString("restoreStatus"));
    assertTrue(state.getBoolean("savedGrantPresent"));
    assertFalse(state.getBoolean("pro"));
    grant.delete();
    // A folder at the grant path is a read failure, reported as STORAGE_ERROR rather than as a
    // missing grant.
    grant.mkdir();
    assertEquals("STORAGE_ERROR", state().getString("restoreStatus"));
    grant.delete();
    assertEquals("GRANT_MISSING", state().getString("restoreStatus"));
  }

  @Test
  public void deactivateKeepsAGrantThatDoesNotVerify() throws Exception {
    saveGrant(token("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"other\"}"));
    // Deactivation checks the saved grant first; one from the wrong issuer is refused, kept on
    // disk, and no device key is made.
    license.deactivate();
    JSONObject state = state();
    assertEquals("WRONG_ISSUER", state.getString("error"));
    assertTrue(state.getBoolean("savedGrantPresent"));
    assertEquals("ABSENT", state.getString("deviceKeyStatus"));
  }

  @Test
  public void deactivateWithoutGrantSendsNothing() throws Exception {
    license.deactivate();
    JSONObject state = state();
    // The missing file's lower-case message does not reach the page.
    assertEquals("SERVICE_UNAVAILABLE", state.getString("error"));
    assertEquals("GRANT_MISSING", state.getString("restoreStatus"));
    // No device key exists afterwards, so nothing was signed for a request.
    assertEquals("ABSENT", state.getString("deviceKeyStatus"));
  }

  @Test
  public void rejectedTokenNeverReplacesTheSavedGrant() throws Exception {
    // The stored text need not be a valid token; only its bytes are compared.
    saveGrant("saved");
    byte[] saved = Files.readAllBytes(grant.toPath());
    // The unsigned token is rejected with SecurityException, and the file keeps its exact bytes,
    // so the check comes before any write.
    assertThrows(SecurityException.class, () -> new LicenseStore(app).install(token("{}")));
    assertEquals(new String(saved, StandardCharsets.UTF_8), new String(Files.readAllBytes(grant.toPath()), StandardCharsets.UTF_8));
  }
}
