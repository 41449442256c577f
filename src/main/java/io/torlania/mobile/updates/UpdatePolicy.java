/*
 * Holds the fixed rules for updating: URL origin and path checks, size limits, feed parsing into
 * Release, the daily check interval, and verify. verify compares a downloaded APK with its feed
 * entry, with the installed app's signer and with the APK's own signature before it may be
 * installed. UpdateController applies verify both after download and again before install.
 */
package io.torlania.mobile.updates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.android.apksig.ApkVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class UpdatePolicy {
    public static final String PACKAGE = "io.torlania.mobile.payhip";
    public static final String HOST = "app-updates.example";
    public static final String FEED = "https://" + HOST + "/releases/stable.json";
    /**
     * Lowercase hex SHA-256 of a signing certificate; the feed's signerSha256, the installed app's
     * signer and the APK's signer must all equal it.
     */
    public static final String SIGNER =
            "68ab2c45563ea32c59027269000c0bcfc680d6c22df41e8676d99f0fbf491180";
    public static final long MAX_APK = 100L * 1024 * 1024;
    public static final int MAX_FEED = 64 * 1024;
    public static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Requires https, the exact host, the default port or 443, and no user info, query or
     * fragment; for an APK, /download/TorlaNia-2.1.apk passes and /download/a/TorlaNia-2.apk
     * fails.
     */
    public static boolean allowed(String url, boolean feed) {
        try {
            URI uri = new URI(url);
            String path = uri.getRawPath();
            if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) ||
                    (uri.getPort() != -1 && uri.getPort() != 443) ||
                    uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                return false;
            }
            // The feed has one fixed path; APKs must be plain file names under /download
            if (feed) return FEED.substring(("https://" + HOST).length()).equals(path);
            // The name cannot contain "/", and the next line also rejects names containing "..",
            // such as TorlaNia-1..2.apk.
            if (path == null || !path.matches("/download/TorlaNia-[A-Za-z0-9._-]+\\.apk")) return false;
            return !path.contains("..");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Exactly limit bytes are accepted; with a limit of 65536, byte 65537 throws before it is
     * written.
     */
    public static byte[] readBounded(InputStream in, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > limit) throw new IOException("TOO_LARGE");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Masking gives a value from 0 to 255, so each byte yields exactly two lowercase digits;
        // -1 becomes ff.
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    public static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    public static long code(PackageInfo info) {
        // API 28 and later have the long version code; older versions only have the int one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    public static void verify(Context context, File apk, Release expected) throws Exception {
        // Length and hash against the feed are checked first, before any signature work.
        if (apk.length() != expected.size || !hash(apk).equals(expected.sha)) throw new IOException("INTEGRITY");
        PackageManager pm = context.getPackageManager();
        PackageInfo installed = pm.getPackageInfo(PACKAGE,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // The installed app must have exactly one signer whose certificate hash equals SIGNER.
        if (signers == null || signers.length != 1 ||
                !SIGNER.equals(hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())))) {
            throw new IOException("INSTALLED_SIGNER");
        }
        // Repeated here so a file verified earlier is refused once the same or a newer version is
        // installed.
        if (expected.code <= code(installed) || expected.minSdk > Build.VERSION.SDK_INT) {
            throw new IOException("NOT_NEWER_OR_UNSUPPORTED");
        }
        // Checks signatures from API 26 up to the device's SDK and requires the v2 or v3 scheme,
        // so an APK signed only with v1 fails.
        ApkVerifier.Result result = new ApkVerifier.Builder(apk)
                .setMinCheckedPlatformVersion(Build.VERSION_CODES.O)
                .setMaxCheckedPlatformVersion(Build.VERSION.SDK_INT)
                .build().verify();
        List<X509Certificate> certs = result.getSignerCertificates();
        if (!result.isVerified() || !(result.isVerifiedUsingV2Scheme() || result.isVerifiedUsingV3Scheme()) ||
                certs.size() != 1 || !SIGNER.equals(hex(MessageDigest.getInstance("SHA-256").digest(certs.get(0).getEncoded())))) {
            throw new IOException("SIGNATURE");
        }
        // The APK's own manifest must match the feed exactly in package, version code, version
        // name and minSdk.
        PackageInfo parsed = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (parsed == null || !PACKAGE.equals(parsed.packageName) || code(parsed) != expected.code ||
                !expected.name.equals(parsed.versionName) ||
                parsed.applicationInfo.minSdkVersion != expected.minSdk ||
                parsed.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("APK_METADATA");
        }
    }

    /**
     * Due when never attempted (zero or negative), when the clock went back, or after a full day;
     * with the last attempt at T, T plus DAY minus 1 is not due and T plus DAY is.
     */
    public static boolean due(long now, long lastAttempt) {
        return lastAttempt <= 0 || now < lastAttempt || now - lastAttempt >= DAY;
    }

    public static final class Release {
        public final long code;
        public final String name;
        public final long size;
        public final String sha;
        public final int minSdk;
        public final String url;

        /**
         * Any missing key throws from getInt, getString or getLong, and schema, channel and
         * packageId must match before other fields are read.
         */
        public Release(JSONObject json) throws Exception {
            if (json.getInt("schema") != 1 || !"stable".equals(json.getString("channel")) ||
                    !PACKAGE.equals(json.getString("packageId"))) throw new IOException("METADATA");
            url = json.getString("apkUrl");
            sha = json.getString("sha256");
            name = json.getString("versionName");
            size = json.getLong("sizeBytes");
            code = json.getLong("versionCode");
            minSdk = json.getInt("minSdk");
            // The URL must fit the APK path rule, the hash is 64 lowercase hex digits, the size is
            // 1 byte to 100 MiB, minSdk is at least 26, and the name starts with a digit and has
            // at most 40 characters.
            if (!allowed(url, false) || !sha.matches("[0-9a-f]{64}") ||
                    !SIGNER.equals(json.getString("signerSha256")) ||
                    size < 1 || size > MAX_APK || code < 1 || minSdk < Build.VERSION_CODES.O ||
                    !name.matches("[0-9][0-9A-Za-z.\\-]{0,39}")) throw new IOException("METADATA");
        }
    }
}
