package io.torlania.mobile.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  private static final File SERVED = new File("target/test-updates");
  private static final String FEED_URL = "https://app-updates.example/releases/stable.json";
  private static final String APK_URL = "https://app-updates.example/download/TorlaNia-8.4.0.apk";
  /**
   * Not an APK: a release describing these bytes passes the size and hash checks but cannot pass
   * the signer check.
   */
  private static final byte[] APK = "not a signed APK".getBytes(StandardCharsets.UTF_8);

  private Activity app;
  private UpdateController.Bridge updates;

  @Before
  public void setUp() throws Exception {
    Host.up(SERVED);
    Files.createDirectories(SERVED.toPath().resolve("releases"));
    Files.createDirectories(SERVED.toPath().resolve("download"));
    // Without this, a feed written by an earlier test would still be served.
    Files.deleteIfExists(SERVED.toPath().resolve("releases/stable.json"));
    Files.write(SERVED.toPath().resolve("download/TorlaNia-8.4.0.apk"), APK);
  }

  private void open() throws Exception {
    app = Host.open().get();
    updates = (UpdateController.Bridge) shadowOf(Host.page(app)).getJavascriptInterface("TorlaNiaUpdates");
    // Waits for the start-up check, if one runs, to end, so each test begins from a settled state.
    settle();
  }

  private JSONObject settle() throws Exception {
    return new JSONObject(Host.settle(updates::getState));
  }

  /**
   * A feed entry that matches APK exactly, with its length, its SHA-256 in hex and the expected
   * signer; tests vary the code and minSdk, or overwrite one field with put.
   */
  private static JSONObject release(long code, int minSdk) throws Exception {
    return new JSONObject().put("schema", 1).put("channel", "stable").put("packageId", UpdatePolicy.PACKAGE)
        .put("versionCode", code).put("versionName", "8.4.0").put("minSdk", minSdk)
        .put("sizeBytes", APK.length).put("sha256", UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(APK)))
        .put("signerSha256", UpdatePolicy.SIGNER).put("apkUrl", APK_URL);
  }

  /**
   * Writes value.toString(), so a String such as {not json is written as raw text.
   */
  private static void feed(Object value) throws IOException {
    Files.write(SERVED.toPath().resolve("releases/stable.json"), value.toString().getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void checkReportsWhatTheFeedOffers() throws Exception {
    open();
    updates.check();
    // Offline the check makes no request and reports offline.
    assertEquals("offline", settle().getString("status"));

    Host.online(true);
    // Code 21 is offered as newer and code 20 below is not, so the installed version code is 20.
    feed(release(21, 26));
    updates.check();
    JSONObject state = settle();
    assertEquals("available", state.getString("status"));
    assertEquals("8.4.0", state.getString("version"));
    assertEquals("8.3.1", state.getString("installed"));
    feed(release(20, 26));
    updates.check();
    state = settle();
    assertEquals("current", state.getString("status"));
    // A current status carries no version field.
    assertFalse("nothing newer is offered", state.has("version"));
    feed(release(21, 36));
    updates.check();
    // A minSdk above the SDK level the test runs on makes the release unsupported rather than
    // available.
    assertEquals("unsupported", settle().getString("status"));
    feed("{not json");
    updates.check();
    assertEquals("error", settle().getString("status"));
    Files.delete(SERVED.toPath().resolve("releases/stable.json"));
    updates.check();
    // A missing feed, served as 404, ends in error just as malformed JSON does.
    assertEquals("error", settle().getString("status"));
  }

  @Test
  public void automaticCheckRunsOncePerDayAndOnlyOnline() throws Exception {
    feed(release(21, 26));
    open();
    // Offline at start-up the automatic check is skipped and the status stays idle.
    assertEquals("idle", settle().getString("status"));
    Host.online(true);
    open();
    assertEquals("available", settle().getString("status"));
    open();
    // The third open on the same day finds a recent last attempt and does not check.
    assertEquals("idle", settle().getString("status"));
    // A last attempt in the future, as after the clock was moved back, counts as due.
    app.getSharedPreferences("torlania_updates_v1", Context.MODE_PRIVATE).edit()
        .putLong("lastAttempt", System.currentTimeMillis() + UpdatePolicy.DAY).commit();
    open();
    assertEquals("available", settle().getString("status"));

    // With the last attempt at 1000, one millisecond short of DAY later is not due, and exactly
    // DAY later is.
    assertFalse(UpdatePolicy.due(1000 + UpdatePolicy.DAY - 1, 1000));
    assertTrue(UpdatePolicy.due(1000 + UpdatePolicy.DAY, 1000));
  }

  @Test
  public void downloadStopsAtTheSignerChecksAndInstallWaitsForReady() throws Exception {
    feed(release(21, 26));
    Host.online(true);
    open();
    JSONObject available = settle();
    // Install before a verified download does nothing: the state is unchanged and no dialog or
    // activity appears.
    updates.install("en");
    assertEquals(available.toString(), settle().toString());
    assertNull(ShadowDialog.getLatestDialog());
    assertNull(shadowOf(app).getNextStartedActivity());

    updates.download();
    // The download is fetched but fails the signer check; neither the final file nor the partial
    // one in the same folder is left behind.
    assertEquals("error", settle().getString("status"));
    assertFalse(UpdateController.apk(app).exists());
    assertFalse(new File(UpdateController.apk(app).getParentFile(), "download.part").exists());
  }

  @Test
  public void verifyChecksSizeAndHashBeforeTheSigner() throws Exception {
    open();
    File apk = new File(app.getCacheDir(), "candidate.apk");
    Files.write(apk.toPath(), APK);
    // Size one byte larger than the file gives INTEGRITY.
    IOException integrity = assertThrows(IOException.class, () -> UpdatePolicy.verify(app, apk,
        new UpdatePolicy.Release(release(21, 26).put("sizeBytes", APK.length + 1))));
    assertEquals("INTEGRITY", integrity.getMessage());
    // A digest that does not match gives INTEGRITY too.
    integrity = assertThrows(IOException.class, () -> UpdatePolicy.verify(app, apk,
        new UpdatePolicy.Release(release(21, 26).put("sha256", UpdatePolicy.hex(new byte[32])))));
    assertEquals("INTEGRITY", integrity.getMessage());
    // The right file gets past them to the signer checks, which it fails.
    Exception signer = assertThrows(Exception.class, () -> UpdatePolicy.verify(app, apk, new UpdatePolicy.Release(release(21, 26))));
    // A message other than INTEGRITY shows the size and hash checks passed and the signer check
    // failed later.
    assertFalse("INTEGRITY".equals(signer.getMessage()));
  }

  @Test
  public void onlyTheFeedAndApkFilesOfTheUpdateHostAreAllowed() {
    // The second argument picks the rules: true for the feed URL, false for an APK URL.
    assertTrue(UpdatePolicy.allowed(FEED_URL, true));
    assertTrue(UpdatePolicy.allowed("https://app-updates.example:443/releases/stable.json", true));
    assertTrue(UpdatePolicy.allowed(APK_URL, false));
    // Refused as feed: http, another host, another port, user info, a query, a fragment, another
    // feed name, and an APK URL; the explicit port 443 is allowed.
    for (String url : new String[] {"http://app-updates.example/releases/stable.json",
        "https://updates.example/releases/stable.json", "https://app-updates.example:8443/releases/stable.json",
        "https://user@app-updates.example/releases/stable.json", "https://app-updates.example/releases/stable.json?a=1",
        "https://app-updates.example/releases/stable.json#top", "https://app-updates.example/releases/beta.json", APK_URL}) {
      assertFalse(url, UpdatePolicy.allowed(url, true));
    }
    // Refused as APK: the feed URL, a version with two dots in a row, another name prefix, a
    // subfolder, another extension and text that is not a URL.
    for (String url : new String[] {FEED_URL, "https://app-updates.example/download/TorlaNia-1..2.apk",
        "https://app-updates.example/download/Other-8.4.0.apk", "https://app-updates.example/download/a/TorlaNia-8.apk",
        "https://app-updates.example/download/TorlaNia-8.4.0.zip", "not a url"}) {
      assertFalse(url, UpdatePolicy.allowed(url, false));
    }
  }

  @Test
  public void readBoundedTakesTheLimitAndNoMore() throws Exception {
    // Exactly the limit is read; one byte more throws, so the reader must look past the limit to
    // notice.
    assertEquals(10, UpdatePolicy.readBounded(new ByteArrayInputStream(new byte[10]), 10).length);
    assertThrows(IOException.class, () -> UpdatePolicy.readBounded(new ByteArrayInputStream(new byte[11]), 10));
  }

  @Test
  public void releaseRejectsEachBadField() throws Exception {
    // The unchanged release must be accepted, so each failure below comes from its one changed
    // field only.
    new UpdatePolicy.Release(release(21, 26));
    // Among them, sizeBytes 0 and MAX_APK + 1 bound the size, minSdk 25 falls below the 26
    // accepted above, and versionName v8 does not match the expected form.
    Object[][] bad = {{"schema", 2}, {"channel", "beta"}, {"packageId", "io.torlania.other"},
        {"apkUrl", "https://app-updates.example/download/x.zip"}, {"sha256", "ABC"},
        {"signerSha256", UpdatePolicy.hex(new byte[32])}, {"sizeBytes", 0}, {"sizeBytes", UpdatePolicy.MAX_APK + 1},
        {"versionCode", 0}, {"minSdk", 25}, {"versionName", "v8"}};
    for (Object[] field : bad) {
      // Only that some Exception is thrown is checked, not its type or message.
      assertThrows(field[0] + "=" + field[1], Exception.class,
          () -> new UpdatePolicy.Release(release(21, 26).put((String) field[0], field[1])));
    }
  }

  @Test
  public void providerServesOnlyTheVerifiedApkForReading() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ContentResolver resolver = context.getContentResolver();
    // The provider answers for this one path only.
    Uri uri = Uri.parse("content://io.torlania.mobile.payhip.updates/verified.apk");
    File apk = UpdateController.apk(context);
    apk.getParentFile().mkdirs();
    // Written directly, so the test does not depend on a download passing verification.
    Files.write(apk.toPath(), APK);

    // The query gives the name the file is offered under and its size in bytes.
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("TorlaNia-update.apk", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(APK.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
    try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r");
         FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
      assertEquals(new String(APK, StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    // Opening for writing is refused with FileNotFoundException.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));
    for (String other : new String[] {"content://io.torlania.mobile.payhip.updates/other.apk",
        "content://io.torlania.mobile.payhip.updates/verified.apk?x=1",
        "content://io.torlania.mobile.payhip.updates/verified.apk#x"}) {
      // Another file name, a query or a fragment is refused with SecurityException.
      assertThrows(other, SecurityException.class, () -> resolver.openFileDescriptor(Uri.parse(other), "r"));
    }
    // The provider offers no writes: delete, insert and update all throw.
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, null, null, null));
  }
}
