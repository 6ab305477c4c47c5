/*
 * Bridges a WebView's JavaScript to native HTTPS calls against one fixed server, and runs a
 * browser sign-in that hands back a session token. The page calls request or connect with a reply
 * id; the work runs on a two-thread pool, and reply posts the JSON result to the main thread,
 * where it calls window.cestiarioNativeReply. connect stores a ticket, a verifier and a ten-minute
 * deadline in private preferences and opens the browser. poll then resends them every three
 * seconds while the activity is active. When a token arrives, notifySession fires a page event.
 * The host must call resume, pause and close from the activity lifecycle.
 */
package app.despensa.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NativeCloud {
  private final Activity activity;
  private final WebView web;
  private final SharedPreferences preferences;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService requests = Executors.newFixedThreadPool(2);
  /**
   * Set by resume and cleared by pause; polling and session events only run while it is true.
   */
  private volatile boolean active = false;
  /**
   * Keeps at most one poll request in flight.
   */
  private volatile boolean polling = false;
  /**
   * Records a sign-in whose event could not be delivered yet, so that resume can deliver it later.
   */
  private volatile boolean changed = false;
  private volatile boolean closed = false;
  /**
   * A single Runnable instance, so removeCallbacks in pause can cancel exactly the scheduled
   * retry.
   */
  private final Runnable pollAgain = this::poll;

  NativeCloud(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
    this.preferences = activity.getSharedPreferences("cestiario-native-session", Context.MODE_PRIVATE);
  }

  private JSONObject error(String message) {
    JSONObject response = new JSONObject();
    try { response.put("error", message); } catch (Exception ignored) {}
    return response;
  }

  /**
   * The id is quoted as a JS string and the response is inserted as a JSON literal; replies that
   * arrive after close or after the activity is destroyed are dropped.
   */
  private void reply(String id, JSONObject response) {
    main.post(() -> {
      if (closed || activity.isDestroyed()) return;
      web.evaluateJavascript("window.cestiarioNativeReply&&window.cestiarioNativeReply(" + JSONObject.quote(id) + "," + response.toString() + ")", null);
    });
  }

  private void notifySession() {
    main.post(() -> {
      if (!active || closed || activity.isDestroyed()) return;
      // Cleared only when the event is really dispatched; if inactive, changed stays true and
      // resume sends it again.
      changed = false;
      web.evaluateJavascript("window.dispatchEvent(new Event('cestiario:native-account'))", null);
    });
  }

  /**
   * Performs one HTTPS call and returns {status, body} for any HTTP status, throwing only for
   * rejected input, I/O failures or oversize data. For example, /api/lists/42 passes, while
   * /api//x, a path with "?" and PATCH are rejected.
   */
  private JSONObject transport(String path, String method, String body, JSONObject headers) throws Exception {
    if (!path.matches("/api/[A-Za-z0-9_/-]{1,180}") || path.contains("//") || !method.matches("GET|POST|PUT|DELETE"))
      throw new Exception("Invalid native request");
    if (body.length() > 2_000_000) throw new Exception("Request too large");
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://pantry-app.example" + path).openConnection();
    try {
      connection.setRequestMethod(method);
      connection.setUseCaches(false);
      // A 3xx status is returned to the page as is instead of being followed.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(20000);
      connection.setRequestProperty("Origin", "https://pantry-app.example");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-store");
      connection.setRequestProperty("User-Agent", "Cestiario-Android/1.25");
      String token = preferences.getString("token", "");
      // A stored token is sent only if it has the 43-character form that poll accepts.
      if (token.matches("[A-Za-z0-9_-]{43}")) connection.setRequestProperty("Authorization", "Bearer " + token);
      // Only these three headers can come from the page, and each value must be 1 to 100 URL-safe
      // characters; other headers or values are ignored.
      for (String name : new String[]{"X-Cestiario-Account", "X-Cestiario-Share", "X-Cestiario-Revision"}) {
        String value = headers.optString(name, "");
        if (!value.isEmpty() && value.length() <= 100 && value.matches("[A-Za-z0-9_-]+")) connection.setRequestProperty(name, value);
      }
      if (!body.isEmpty()) {
        // Rejects bodies that are not a JSON object
        new JSONObject(body);
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        // The length is the UTF-8 byte count, so non-ASCII text still matches the declared size.
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(data);
        }
      }
      int status = connection.getResponseCode();
      // getErrorStream may be null, and in that case the body is an empty string.
      InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream collected = new ByteArrayOutputStream();
      if (input != null) try (InputStream stream = input) {
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) != -1;) {
          // Exceeding 32,000,000 bytes aborts the read, and request then replies with the generic
          // error.
          if (collected.size() + read > 32_000_000) throw new Exception("Response too large");
          collected.write(buffer, 0, read);
        }
      }
      JSONObject response = new JSONObject()
        .put("status", status)
        .put("body", new String(collected.toByteArray(), StandardCharsets.UTF_8));
      // Since && binds tighter than ||, a successful logout with any method, or a successful
      // DELETE of the account, clears the stored token.
      if (status >= 200 && status < 300 && (path.equals("/api/logout") || path.equals("/api/account") && method.equals("DELETE")))
        preferences.edit().remove("token").apply();
      return response;
    } finally {
      connection.disconnect();
    }
  }

  @JavascriptInterface public void request(String id, String path, String method, String body, String headers) {
    // Malformed ids are dropped with no reply at all, so the page never receives a callback for
    // them.
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")) return;
    requests.execute(() -> {
      try { reply(id, transport(path, method, body == null ? "" : body, new JSONObject(headers))); }
      catch (Exception ignored) { reply(id, error("No se pudo conectar. Revisa tu conexión.")); }
    });
  }

  @JavascriptInterface public void connect(String id) {
    requests.execute(() -> {
      try {
        // Random verifier; only its SHA-256 hex digest is sent as the challenge
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        // 32 random bytes encode to a 43-character verifier.
        String verifier = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));
        StringBuilder challenge = new StringBuilder();
        // Masking with 255 avoids sign extension, giving 64 lowercase hex characters.
        for (byte item : hash) challenge.append(String.format(Locale.ROOT, "%02x", item & 255));
        JSONObject started = transport("/api/auth/native/start", "POST",
          new JSONObject().put("challenge", challenge.toString()).toString(), new JSONObject());
        if (started.getInt("status") != 200) throw new Exception("Start failed");
        JSONObject body = new JSONObject(started.getString("body"));
        String url = body.getString("url");
        // The browser is only opened for URLs under this fixed authorization prefix.
        if (!url.startsWith("https://pantry-app.example/conectar-android/#ticket=")) throw new Exception("Invalid authorization URL");
        preferences.edit().putString("ticket", body.getString("ticket")).putString("verifier", verifier)
          .putLong("pendingUntil", System.currentTimeMillis() + 600_000).apply();
        main.post(() -> {
          try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            // An empty object signals success; the token itself arrives later through poll.
            reply(id, new JSONObject());
          } catch (Exception ignored) { reply(id, error("No hay un navegador disponible para autorizar Google.")); }
        });
      } catch (Exception ignored) { reply(id, error("No se pudo iniciar Google. Revisa tu conexión.")); }
    });
  }

  void resume() {
    active = true;
    if (changed) notifySession();
    // Resumes any pending sign-in, for example when the user comes back from the browser.
    poll();
  }

  void pause() {
    active = false;
    // An in-flight poll still finishes, but it does not reschedule because active is now false.
    main.removeCallbacks(pollAgain);
  }


  private void clearPending() {
    preferences.edit().remove("ticket").remove("verifier").remove("pendingUntil").apply();
  }

  private void poll() {
    if (!active || closed || polling) return;
    String ticket = preferences.getString("ticket", "");
    if (ticket.isEmpty()) return;
    // An expired or missing deadline clears the pending state instead of polling.
    if (preferences.getLong("pendingUntil", 0) < System.currentTimeMillis()) { clearPending(); return; }
    polling = true;
    requests.execute(() -> {
      boolean done = false;
      try {
        JSONObject result = transport("/api/auth/native/poll", "POST",
          new JSONObject().put("ticket", ticket).put("verifier", preferences.getString("verifier", "")).toString(), new JSONObject());
        int status = result.getInt("status");
        if (status == 200) {
          String token = new JSONObject(result.getString("body")).getString("token");
          if (!token.matches("[A-Za-z0-9_-]{43}")) throw new Exception("Invalid session");
          preferences.edit().putString("token", token).apply();
          clearPending();
          changed = true;
          notifySession();
          done = true;
        } else if (status == 403 || status == 410) { clearPending(); done = true; }
      } catch (Exception ignored) {}
      finally { polling = false; }
      if (!done && active && !closed) main.postDelayed(pollAgain, 3000);
    });
  }

  /**
   * Drops all queued replies, events and retries, and interrupts pool threads; the instance cannot
   * be reused afterwards.
   */
  void close() {
    closed = true;
    active = false;
    main.removeCallbacksAndMessages(null);
    requests.shutdownNow();
  }
}
