/*
 * Connects a WebView page to an app self-update flow. The page calls the Bridge methods and reads
 * getState, and each network or verification task runs on one background thread, after which the
 * page's refresh hook is called. Status, candidate, busy and closed are shared between the UI
 * thread, the bridge thread and the worker, so they are volatile or atomic. The expected order is
 * check, which sets the candidate, then download, which stores a verified APK in the cache, then
 * install, which runs verify again and opens the file through UpdateFileProvider's URI. close
 * stops further work and interrupts a running task.
 */
package io.torlania.mobile.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UpdateController {
    private final Activity activity;
    private final WebView web;
    private final SharedPreferences prefs;
    /**
     * One worker thread, and with the busy flag at most one task runs at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Taken by execute with compareAndSet, so a request made while a task runs is dropped rather
     * than queued; it is cleared in the task's finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Read by getState on the bridge thread and written by the worker, so every write is visible
     * to the page's next poll.
     */
    private volatile String status = "idle";
    /**
     * Set only by a check that finds a newer, supported release; download and install copy it into
     * a local first, so a later check clearing it does not change a task already running.
     */
    private volatile UpdatePolicy.Release candidate;
    /**
     * Once close sets this, execute and notifyPage do nothing and the download loop aborts at its
     * next read.
     */
    private volatile boolean closed;

    public UpdateController(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // Holds only lastAttempt, the time the daily automatic check is measured from.
        prefs = activity.getSharedPreferences("torlania_updates_v1", Context.MODE_PRIVATE);
        web.addJavascriptInterface(new Bridge(), "TorlaNiaUpdates");
    }

    /**
     * Same fixed path that UpdateFileProvider serves; download moves a file here only after verify
     * accepts it.
     */
    public static File apk(Context context) {
        return new File(context.getCacheDir(), "updates/verified.apk");
    }

    /**
     * Requires a validated network, so a connected network without NET_CAPABILITY_VALIDATED still
     * reads as offline.
     */
    private boolean online() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Redirects are not followed, so a 3xx answer fails the caller's 200 check instead of leaving
     * the allowed origin; identity encoding keeps Content-Length equal to the bytes read against
     * size limits.
     */
    private HttpsURLConnection connect(String url, boolean feed) throws Exception {
        if (!UpdatePolicy.allowed(url, feed)) throw new IOException("ORIGIN");
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(10_000);
        con.setReadTimeout(15_000);
        con.setRequestProperty("Accept-Encoding", "identity");
        con.setRequestProperty("Cache-Control", "no-cache");
        return con;
    }

    /**
     * evaluateJavascript must run on the UI thread, and closed is tested again there because close
     * may run between posting and running.
     */
    private void notifyPage() {
        if (closed) return;
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isDestroyed()) {
                web.evaluateJavascript("window.TorlaNiaUpdateUI&&TorlaNiaUpdateUI.refresh()", null);
            }
        });
    }

    /**
     * Silently ignored while busy; the working status is set before queuing so the page sees it at
     * once, and finally releases busy even when the task throws.
     */
    private void execute(String workingStatus, Runnable task) {
        if (closed || !busy.compareAndSet(false, true)) return;
        status = workingStatus;
        notifyPage();
        worker.execute(() -> {
            try {
                task.run();
            } finally {
                busy.set(false);
                notifyPage();
            }
        });
    }

    /**
     * A manual check reports offline; an automatic one is skipped quietly when offline or not yet
     * due.
     */
    public void check(boolean automatic) {
        if (!online()) {
            if (!automatic) {
                status = "offline";
                notifyPage();
            }
            return;
        }
        final long now = System.currentTimeMillis();
        if (automatic && !UpdatePolicy.due(now, prefs.getLong("lastAttempt", 0))) return;
        execute("checking", () -> {
            // Written before any network access, so a failed check still waits a full day before
            // the next automatic one.
            prefs.edit().putLong("lastAttempt", System.currentTimeMillis()).commit();
            HttpsURLConnection con = null;
            try {
                con = connect(UpdatePolicy.FEED, true);
                if (con.getResponseCode() != 200) throw new IOException("HTTP");
                // A declared length of -1 passes here, and readBounded then still stops the feed
                // at MAX_FEED bytes.
                if (con.getContentLengthLong() > UpdatePolicy.MAX_FEED) throw new IOException("SIZE");
                byte[] data;
                try (InputStream in = con.getInputStream()) {
                    data = UpdatePolicy.readBounded(in, UpdatePolicy.MAX_FEED);
                }
                UpdatePolicy.Release release = new UpdatePolicy.Release(
                        new JSONObject(new String(data, StandardCharsets.UTF_8)));
                // Throws if the package is not installed, which the catch turns into error.
                PackageInfo installed = activity.getPackageManager().getPackageInfo(UpdatePolicy.PACKAGE, 0);
                // With the installed code 42, a feed code of 42 gives current; code 43 with minSdk
                // 30 on SDK 29 gives unsupported; code 43 with minSdk 26 gives available.
                if (release.code <= UpdatePolicy.code(installed)) {
                    candidate = null;
                    status = "current";
                } else if (release.minSdk > Build.VERSION.SDK_INT) {
                    candidate = null;
                    status = "unsupported";
                } else {
                    candidate = release;
                    status = "available";
                }
            } catch (Exception e) {
                // Clearing the candidate makes a later download do nothing until a check succeeds.
                candidate = null;
                status = "error";
            } finally {
                if (con != null) con.disconnect();
            }
        });
    }

    private void download() {
        UpdatePolicy.Release release = candidate;
        if (release == null || !online()) {
            // With nothing on offer the last check's status stays; only a missing network reads
            // as offline.
            if (release != null) status = "offline";
            notifyPage();
            return;
        }
        execute("downloading", () -> {
            File target = apk(activity);
            // Data goes to a separate part file, so verified.apk is replaced only once the whole
            // download has passed verify.
            File part = new File(target.getParentFile(), "download.part");
            HttpsURLConnection con = null;
            try {
                if (!part.getParentFile().isDirectory() && !part.getParentFile().mkdirs()) throw new IOException("STORAGE");
                // Needs the APK size plus 5 MiB free; a 40 MiB release needs 45 MiB usable.
                if (part.getParentFile().getUsableSpace() < release.size + 5L * 1024 * 1024) throw new IOException("SPACE");
                con = connect(release.url, false);
                if (con.getResponseCode() != 200) throw new IOException("HTTP");
                long declared = con.getContentLengthLong();
                // An unknown length (-1) is allowed; a declared length must equal the feed size
                // exactly.
                if (declared >= 0 && declared != release.size) throw new IOException("SIZE");
                // A 180 second overall limit, checked after each read; a single stalled read is
                // bounded by the 15 second read timeout.
                long deadline = SystemClock.elapsedRealtime() + 180_000;
                long total = 0;
                byte[] buffer = new byte[32 * 1024];
                try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // close sets closed and shutdownNow interrupts this thread, so either one
                        // stops the loop.
                        if (closed || Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() > deadline) {
                            throw new IOException("CANCELLED");
                        }
                        total += read;
                        // Stops a server from sending more than the feed size; a short file is
                        // caught by the length check in verify.
                        if (total > release.size) throw new IOException("SIZE");
                        out.write(buffer, 0, read);
                    }
                }
                UpdatePolicy.verify(activity, part, release);
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                status = "ready";
            } catch (Exception e) {
                status = "error";
            } finally {
                if (con != null) con.disconnect();
                // Removes a leftover part after any failure; after a successful move the part no
                // longer exists.
                if (part.exists()) part.delete();
            }
        });
    }

    /**
     * Runs only after a download has reached ready, and verifies the cached file again on each
     * attempt.
     */
    private void install(String language) {
        UpdatePolicy.Release release = candidate;
        if (release == null || !"ready".equals(status)) return;
        execute("verifying", () -> {
            try {
                UpdatePolicy.verify(activity, apk(activity), release);
                // Returns to ready after execute set verifying, so the user can retry the install.
                status = "ready";
                activity.runOnUiThread(() -> {
                    if (closed || activity.isDestroyed()) return;
                    // Without the install-unknown-apps permission this attempt only shows the
                    // dialog; the user must come back and press install again.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        // Index 0 is the title, 1 the message, 2 the positive button and 3 the
                        // negative one.
                        String[] text = permissionText(language);
                        new AlertDialog.Builder(activity).setTitle(text[0]).setMessage(text[1])
                                .setNegativeButton(text[3], null)
                                .setPositiveButton(text[2], (dialog, choice) -> {
                                    try {
                                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" + UpdatePolicy.PACKAGE)));
                                    } catch (Exception e) {
                                        status = "error";
                                        notifyPage();
                                    }
                                }).show();
                        return;
                    }
                    // The page's persist hook runs first, and the installer starts only in the
                    // callback after that script finishes.
                    web.evaluateJavascript("window.TorlaNiaV8&&TorlaNiaV8.persist()", ignored -> {
                        try {
                            // This URI is the one UpdateFileProvider accepts, and the read grant
                            // lets the installer open it.
                            Intent intent = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(Uri.parse("content://io.torlania.mobile.payhip.updates/verified.apk"),
                                            "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            status = "error";
                            notifyPage();
                        }
                    });
                });
            } catch (Exception e) {
                status = "error";
            }
        });
    }

    /**
     * Dialog text for pl, lt and no, with English for any other code.
     */
    private static String[] permissionText(String language) {
        switch (language) {
            case "pl":
                return new String[]{"Uprawnienie Androida",
                        "Zezwól na instalację z TorlaNia w ustawieniach Androida. Następnie wróć i ponownie wybierz instalację. Nie odinstalowuj aplikacji.",
                        "Otwórz ustawienia", "Anuluj"};
            case "lt":
                return new String[]{"Android leidimas",
                        "Jei norite įdiegti patikrintą atnaujinimą, Android nustatymuose leiskite diegti iš TorlaNia. Tada grįžkite ir dar kartą pasirinkite diegimą. Programėlės nešalinkite.",
                        "Atverti nustatymus", "Atšaukti"};
            case "no":
                return new String[]{"Android-tillatelse",
                        "Tillat installasjon fra TorlaNia i Android-innstillingene. Gå deretter tilbake og velg installer igjen. Ikke avinstaller appen.",
                        "Åpne innstillinger", "Avbryt"};
            default:
                return new String[]{"Android permission",
                        "Allow installation from TorlaNia in Android settings, then return and choose install again. Do not uninstall the app.",
                        "Open settings", "Cancel"};
        }
    }

    /**
     * Sets closed before interrupting, so the running task sees closed and also gets the
     * interrupt.
     */
    public void close() {
        closed = true;
        worker.shutdownNow();
    }

    /**
     * Methods here are called by page scripts on a WebView background thread, not on the UI
     * thread.
     */
    public final class Bridge {
        @JavascriptInterface
        public String getState() {
            try {
                JSONObject state = new JSONObject()
                        .put("status", status)
                        .put("busy", busy.get())
                        .put("installed", activity.getPackageManager()
                                .getPackageInfo(UpdatePolicy.PACKAGE, 0).versionName);
                UpdatePolicy.Release release = candidate;
                if (release != null) state.put("version", release.name);
                return state.toString();
            } catch (Exception e) {
                return "{\"status\":\"error\"}";
            }
        }

        @JavascriptInterface
        public void check() {
            UpdateController.this.check(false);
        }

        @JavascriptInterface
        public void download() {
            UpdateController.this.download();
        }

        @JavascriptInterface
        public void install(String language) {
            UpdateController.this.install(language);
        }
    }
}
