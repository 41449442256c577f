/*
 * Activates and deactivates a license through a two-step signed exchange with the license service
 * over HTTPS. Each operation first posts the device public key to the challenge endpoint. It
 * checks the returned nonce, license id, channel and message against locally built values, signs
 * the message with the store's key, and posts the signed body to the action endpoint. Activation
 * installs the returned token; deactivation takes the license id from the stored claims and clears
 * the store only after the server accepts. Failures are thrown as exceptions whose messages are
 * short error codes.
 */
package io.torlania.mobile.licensing;

import io.torlania.mobile.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class LicenseClient {
  private final LicenseStore store;
  public LicenseClient(LicenseStore store) { this.store = store; }

  /**
   * Returns parsed JSON only for status 200 with ok true. Any IOException, including timeouts and
   * the size and empty-body checks, becomes NETWORK_ERROR, while a server's error code is passed
   * through unchanged.
   */
  private JSONObject post(String path, JSONObject body) throws Exception {
    if (BuildConfig.LICENSE_ENDPOINT.isEmpty() || BuildConfig.LICENSE_PUBLIC_KEY.isEmpty()) throw new Exception("NOT_CONFIGURED");
    URL url = new URL(BuildConfig.LICENSE_ENDPOINT + path);
    // Only plain HTTPS to the expected license host is allowed.
    if (!url.getProtocol().equals("https")
        || !url.getHost().equals("license-service.example")
        || (url.getPort() != -1 && url.getPort() != 443) || url.getUserInfo() != null) throw new Exception("NOT_CONFIGURED");
    if (!url.getProtocol().equals("https")) throw new Exception("NOT_CONFIGURED");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(6000);
      connection.setReadTimeout(10000);
      // Redirects are not followed, so a 3xx reply ends as a non-200 error and is never sent on to
      // another host.
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
      // Uses the UTF-8 byte count, which differs from the character count when the key holds
      // non-ASCII text.
      connection.setFixedLengthStreamingMode(payload.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
      int status = connection.getResponseCode();
      InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (input == null) throw new IOException("empty_response");
      try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[2048];
        int read;
        while ((read = source.read(chunk)) != -1) {
          output.write(chunk, 0, read);
          // Checked after each chunk, so reading stops as soon as more than 32768 bytes have
          // arrived.
          if (output.size() > 32 * 1024) throw new IOException("response_size");
        }
        JSONObject result;
        try {
          result = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception badResponse) {
          throw new Exception("SERVICE_UNAVAILABLE");
        }
        // An error reply without an error field, such as status 500 with only ok false, yields
        // SERVICE_UNAVAILABLE.
        if (status != 200 || !result.optBoolean("ok")) throw new Exception(result.optString("error", "SERVICE_UNAVAILABLE"));
        return result;
      }
    } catch (IOException e) {
      throw new Exception("NETWORK_ERROR");
    } finally { connection.disconnect(); }
  }

  private JSONObject challenge(String action, String key, String licenseId) throws Exception {
    String publicKey = store.publicKey();
    JSONObject body = new JSONObject().put("action", action).put("publicKey", publicKey);
    if (action.equals("activate")) body.put("licenseKey", key); else body.put("licenseId", licenseId);
    JSONObject data = post("/v1/challenge", body);
    String nonce = data.optString("nonce");
    String id = data.optString("licenseId");
    // Nonce and id must each be exactly 43 characters of letters, digits, underscore or hyphen.
    if (!nonce.matches("[A-Za-z0-9_-]{43}") || !id.matches("[A-Za-z0-9_-]{43}") || !data.optString("channel").equals(BuildConfig.LICENSE_CHANNEL)) {
      throw new Exception("INVALID_RESPONSE");
    }
    // On deactivate, the server must confirm the same license id that the stored claims hold.
    if (licenseId != null && !licenseId.equals(id)) throw new Exception("INVALID_RESPONSE");
    // The server's message must match the locally built one before it is signed.
    String message = String.join("\n", "BC1", BuildConfig.LICENSE_CHANNEL, action, nonce, id,
        store.deviceId(false), BuildConfig.APPLICATION_ID);
    if (!message.equals(data.optString("message"))) throw new Exception("INVALID_RESPONSE");
    // Reuses the challenge body, so the action request carries its fields plus the nonce,
    // signature and confirmed id.
    return body.put("nonce", nonce).put("signature", store.sign(message)).put("licenseId", id);
  }

  public void activate(String rawKey) throws Exception {
    String key = rawKey == null ? "" : rawKey.trim();
    // The key is trimmed first and must be 8 to 100 characters long, starting with a letter or
    // digit: "ABCD-1234" passes, "-ABCD1234" fails.
    if (!key.matches("[A-Za-z0-9][A-Za-z0-9-]{7,99}")) throw new Exception("INVALID_LICENSE");
    JSONObject response = post("/v1/activate", challenge("activate", key, null));
    // A missing token and a token the store rejects both surface as INVALID_GRANT.
    try { store.install(response.getString("token")); }
    catch (Exception e) { throw new Exception("INVALID_GRANT"); }
  }

  public void deactivate() throws Exception {
    JSONObject claims = store.claims();
    post("/v1/deactivate", challenge("deactivate", null, claims.getString("licenseId")));
    // Reached only after the server accepts, so a failed request keeps the local license.
    store.clear();
  }
}
