/*
 * Keeps a signed license token in an atomically written file in no-backup storage and checks it
 * against an RSA key held in the Android keystore for this device. install verifies a token before
 * saving it, and claims, isPro and state read the saved token back through the same verifyToken
 * path, so a stored grant is rechecked on every query. A token is bound to the device by comparing
 * its deviceId claim with the SHA-256 hex of the keystore public key, then signing and verifying a
 * fresh challenge with that key.
 */
package io.torlania.mobile.licensing;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseStore {
    private static final String ALIAS = "BuildCalcPayhipDeviceV1";
    private static final String APPLICATION_ID = "io.torlania.mobile.payhip";
    private static final String LICENSE_API_BASE_URL = "https://license-api.example";
    private static final String LICENSE_KEY_ID = "torlania-commercial-20261028";
    private static final String LICENSE_ISSUER = "torlania-license-service";
    private static final String LICENSE_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCBW4SBWEOaxQJWTBK596sz7zxlfHzaS1uKLgtDsVf8IpsIxC5UAjCAs0di95fO1RGNs9lS5z3VMz_sLfgPYIcumN8M0D-wvFpftiyPJbz4_WyCp4AqxIK86MNmzyhXkcqSPOJZqE45TmCFpllgcjOcgtuJqJsZ3Vc7vY6KqjbqmVZUuGZgo6yvJJyj_P8Q_scBYSqKtUiqUJmyBhdLD7UQJFMYY4nSf0GZ91pOMFntLF-JR3QFGmJ2kRLisaxaX-t3MKlLtvp8gqpiFKkqGwlGN-HlxtvHRC4woWIQFzQlK4zEQPViwlFXHrNhY_fE2EcG_JVoGeLBwmko3N4nYRC7VeLjaVFRpyVQlgIDr2EQXRlYzsUBHGJ_TyXMMbgqWEfbT_gS7AoIBKWt2TO2gzocAeL2g2im9ModTr7AHBpGU9q2C7SHADI-dfQypye8Kfq9cl2boRle8gxEwVyieALP-4AeYDsgV4cVRKMC0ypWoFUyrwV2G6CHdX40qx0UnZwGHd8OsSnM1n7sNhVBqBPKYB";
    private final Context context;
    private final AtomicFile grant;

    public LicenseStore(Context context) {
        // Holding the application context keeps a shorter-lived context such as an Activity from
        // being retained by the store.
        this.context = context.getApplicationContext();
        // Files under getNoBackupFilesDir are left out of Android backup, and AtomicFile falls
        // back to the last complete copy if a write is interrupted.
        this.grant = new AtomicFile(new File(this.context.getNoBackupFilesDir(), "payhip-license-v1.json"));
    }

    private KeyStore keyStore() throws Exception {
        KeyStore value = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded with null before any lookup; each call
        // returns a freshly loaded instance.
        value.load(null);
        return value;
    }

    /**
     * With create false a missing key is never generated and DEVICE_KEY_MISSING is thrown; after
     * generation the store is reloaded so containsAlias sees the new entry.
     */
    private synchronized KeyStore deviceStore(boolean create) throws Exception {
        KeyStore value = keyStore();
        if (!value.containsAlias(ALIAS) && create) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // SHA-256 with PKCS#1 v1.5 padding matches the SHA256withRSA signatures made in sign.
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
            generator.generateKeyPair();
            value = keyStore();
        }
        if (!value.containsAlias(ALIAS)) throw new SecurityException("DEVICE_KEY_MISSING");
        return value;
    }

    /**
     * Unpadded URL-safe base64 on one line; for example 32 bytes become 43 characters, the length
     * the licenseId rule expects.
     */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static byte[] decode(String value) {
        // Rejects null, empty, over-long or padded input, or any character outside the URL-safe
        // alphabet, with ENCODING, which restoreStatus reports as GRANT_INVALID.
        if (value == null || value.length() > 16384 || !value.matches("[A-Za-z0-9_-]+")) {
            throw new SecurityException("ENCODING");
        }
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String hash(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // Masking with 0xff keeps each byte in 0..255, so the digest always prints as 64
            // lowercase hex digits.
            out.append(String.format("%02x", value & 0xff));
        }
        return out.toString();
    }

    /**
     * Creates the device key on first call and returns its X.509 public key encoding in base64url.
     */
    public synchronized String publicKey() throws Exception {
        Certificate certificate = deviceStore(true).getCertificate(ALIAS);
        return encode(certificate.getPublicKey().getEncoded());
    }

    /**
     * verifyToken and state pass false, so checking a license never creates a device key.
     */
    public synchronized String deviceId(boolean create) throws Exception {
        KeyStore value = deviceStore(create);
        return hash(value.getCertificate(ALIAS).getPublicKey().getEncoded());
    }

    public synchronized String sign(String challenge) throws Exception {
        KeyStore value = deviceStore(true);
        Signature signature = Signature.getInstance("SHA256withRSA");
        // AndroidKeyStore entries take no password, hence the null.
        signature.initSign((PrivateKey) value.getKey(ALIAS, null));
        signature.update(challenge.getBytes(StandardCharsets.UTF_8));
        return encode(signature.sign());
    }

    /**
     * openRead throws FileNotFoundException when no copy of the grant exists; reading stops with
     * GRANT_SIZE once more than 16384 bytes arrive, checked after each 2048-byte chunk.
     */
    private String readToken() throws Exception {
        try (InputStream input = grant.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[2048];
            int read;
            while ((read = input.read(bytes)) != -1) {
                output.write(bytes, 0, read);
                if (output.size() > 16384) throw new SecurityException("GRANT_SIZE");
            }
            // A missing token field raises JSONException.
            return new JSONObject(output.toString(StandardCharsets.UTF_8.name())).getString("token");
        }
    }

    /**
     * Checks run in a fixed order (configuration, size, three parts, header, issuer signature,
     * claims, device binding, key proof), and the first failure decides the SecurityException
     * message that restoreStatus maps.
     */
    public synchronized JSONObject verifyToken(String token) throws Exception {
        if (!context.getPackageName().equals(APPLICATION_ID) || LICENSE_KEY.isEmpty() || LICENSE_KEY_ID.isEmpty()) {
            throw new SecurityException("NOT_CONFIGURED");
        }
        if (token == null || token.length() > 8192) throw new SecurityException("INVALID_GRANT");
        // The -1 limit keeps empty trailing parts, so "a.b." gives three parts and then fails
        // decoding instead of being counted as two.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) throw new SecurityException("INVALID_GRANT");
        JSONObject header = new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
        if (!header.optString("alg").equals("RS256") || !header.optString("typ").equals("BC-LICENSE") || !header.optString("kid").equals(LICENSE_KEY_ID)) throw new SecurityException("WRONG_ISSUER");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey key = factory.generatePublic(new X509EncodedKeySpec(decode(LICENSE_KEY)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        // The signature covers the exact encoded header and payload text, not re-serialized JSON.
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(decode(parts[2]))) throw new SecurityException("INVALID_SIGNATURE");
        JSONObject payload = new JSONObject(new String(decode(parts[1]), StandardCharsets.UTF_8));
        // The instanceof checks are needed because optDouble and optLong would accept a numeric
        // string; pro must be the boolean true, schema exactly 1, seatLimit exactly 2, iat
        // positive and licenseId exactly 43 URL-safe characters.
        if (!(payload.opt("schema") instanceof Number) || payload.optDouble("schema") != 1 || !payload.optString("iss").equals(LICENSE_ISSUER) || !payload.optString("aud").equals(context.getPackageName()) || !payload.optString("channel").equals("commercial") || !payload.optString("product").equals("torlania_pro") || !Boolean.TRUE.equals(payload.opt("pro")) || !(payload.opt("seatLimit") instanceof Number) || payload.optDouble("seatLimit") != 2 || !(payload.opt("iat") instanceof Number) || payload.optLong("iat") <= 0 || !payload.optString("licenseId").matches("[A-Za-z0-9_-]{43}")) {
            throw new SecurityException("WRONG_GRANT");
        }
        // On a device without the key this throws DEVICE_KEY_MISSING instead of comparing against
        // a newly created key.
        if (!payload.optString("deviceId").equals(deviceId(false))) throw new SecurityException("WRONG_DEVICE");
        // Prove the device key is usable by signing and verifying a random challenge.
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        String encoded = encode(challenge);
        Signature proof = Signature.getInstance("SHA256withRSA");
        proof.initVerify(deviceStore(false).getCertificate(ALIAS).getPublicKey());
        proof.update(encoded.getBytes(StandardCharsets.UTF_8));
        // sign returns base64url, so the signature is decoded before verification against the
        // certificate's public key.
        if (!proof.verify(decode(sign(encoded)))) throw new SecurityException("DEVICE_PROOF_FAILED");
        return payload;
    }

    public synchronized JSONObject claims() throws Exception {
        return verifyToken(readToken());
    }

    /**
     * Any failure, including a missing grant file, yields false with no reason; state and
     * restoreStatus give the reason.
     */
    public synchronized boolean isPro() {
        try {
            claims();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private String restoreStatus() {
        try {
            claims();
            return "VERIFIED";
        } catch (FileNotFoundException exception) {
            // FileNotFoundException is caught ahead of IOException, its parent; if the base file
            // exists but could not be opened, storage is at fault rather than the grant being
            // absent.
            return grant.getBaseFile().exists() ? "STORAGE_ERROR" : "GRANT_MISSING";
        } catch (SecurityException exception) {
            String message = exception.getMessage();
            if ("DEVICE_KEY_MISSING".equals(message)) return "DEVICE_KEY_MISSING";
            if ("WRONG_DEVICE".equals(message)) return "WRONG_DEVICE";
            if ("INVALID_SIGNATURE".equals(message)) return "INVALID_SIGNATURE";
            if ("DEVICE_PROOF_FAILED".equals(message)) return "DEVICE_PROOF_FAILED";
            if ("NOT_CONFIGURED".equals(message) || "WRONG_ISSUER".equals(message)) return "CONFIGURATION_MISMATCH";
            // ENCODING, GRANT_SIZE, INVALID_GRANT and WRONG_GRANT all end here.
            return "GRANT_INVALID";
        } catch (JSONException exception) {
            return "GRANT_INVALID";
        } catch (IOException exception) {
            return "STORAGE_ERROR";
        } catch (GeneralSecurityException | ProviderException exception) {
            return "KEYSTORE_ERROR";
        } catch (Exception exception) {
            return "RESTORE_FAILED";
        }
    }

    public synchronized void install(String token) throws Exception {
        // Verifying first means a rejected token never replaces the saved grant.
        verifyToken(token);
        FileOutputStream output = null;
        try {
            output = grant.startWrite();
            // Stored as a JSON object with a token field, the shape readToken expects.
            output.write(new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8));
            grant.finishWrite(output);
        } catch (Exception exception) {
            // failWrite discards the partial write and leaves the previous grant readable.
            if (output != null) grant.failWrite(output);
            throw exception;
        }
    }

    public synchronized void clear() {
        // Only the grant is removed; the device key stays, so deviceId is unchanged afterwards.
        grant.delete();
    }

    public synchronized JSONObject state() {
        JSONObject result = new JSONObject();
        try {
            String status = restoreStatus();
            // configured checks only the constants, unlike verifyToken, which also requires the
            // package name to match.
            result.put("pro", status.equals("VERIFIED")).put("restoreStatus", status).put("savedGrantPresent", grant.getBaseFile().exists()).put("channel", "commercial").put("configured", !LICENSE_API_BASE_URL.isEmpty() && !LICENSE_KEY.isEmpty()).put("maxDevices", 2);
            try {
                // Looks up the key without creating it, so state has no side effect on the
                // keystore.
                result.put("deviceKeyStatus", keyStore().containsAlias(ALIAS) ? "PRESENT" : "ABSENT");
            } catch (Exception exception) {
                result.put("deviceKeyStatus", "UNAVAILABLE");
            }
            try {
                result.put("deviceId", deviceId(false));
            } catch (Exception exception) {
                result.put("deviceId", "");
            }
        } catch (Exception exception) { }
        return result;
    }
}
