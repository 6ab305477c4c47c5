/*
 * Drives the real MainActivity under Robolectric against the pantry server, which is started once
 * per class as a separate Java process. Each test reaches NativeCloud through the JavaScript
 * interface the activity registered and reads the stored session from shared preferences.
 * NativeCloud answers asynchronously by evaluating a script on the WebView, so the helpers pump
 * the main looper until a new script appears and then unwrap the reply. Sign-in goes through a
 * ticket opened in the browser and approved directly on the server. A poll that the app schedules
 * while in the foreground then picks it up.
 */
package app.despensa.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start, server requests, sign-in and sign-out, from the started app against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The generic reply NativeCloud gives for any refused or failed request, with no status or body.
   */
  private static final String ERROR = "{\"error\":\"No se pudo conectar. Revisa tu conexión.\"}";
  private static Process server;
  private ActivityController<MainActivity> app;
  private WebView web;
  private NativeCloud cloud;
  private SharedPreferences session;

  @BeforeClass public static void startServer() throws Exception {
    // Runs the server as a single-file source program with the same JDK as the tests. inheritIO
    // lets its output appear in the test log.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PantryServer.java").inheritIO().start();
    // Tries to connect every 100 ms and gives up after 301 attempts, about 30 s, by rethrowing the
    // last connection error.
    for (int i = 0; ; i += 1) {
      try (Socket socket = new Socket("pantry-app.example", 443)) { return; }
      catch (Exception notYet) { if (i == 300) throw notYet; Thread.sleep(100); }
    }
  }

  /**
   * waitFor makes sure the old process is gone, and its port free, before startServer runs again
   * after a test that stops it.
   */
  @AfterClass public static void stopServer() throws InterruptedException { server.destroy(); server.waitFor(); }

  @Before public void start() {
    // setup() runs create, start and resume, so NativeCloud.resume has already been called.
    app = Robolectric.buildActivity(MainActivity.class).setup();
    // MainActivity sets the WebView itself as its content view, so it is the only child of the
    // content frame.
    web = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    cloud = (NativeCloud) shadowOf(web).getJavascriptInterface("NativeCloud");
    // The preferences must be opened under the same name NativeCloud uses. The tests read the keys
    // pendingUntil, ticket, verifier and token from it.
    session = app.get().getSharedPreferences("cestiario-native-session", Context.MODE_PRIVATE);
  }

  @After public void destroy() {
    app.pause().stop().destroy();
    // Destroy closed NativeCloud: its workers take no more requests.
    assertThrows(RejectedExecutionException.class, () -> cloud.request("after", "/api/lists", "GET", "", "{}"));
  }

  /** Runs the main looper until done holds, for at most 10 s. */
  private static void await(String what, BooleanSupplier done) throws InterruptedException {
    // 500 rounds with a 20 ms sleep give the 10 s limit. Each round first idles the main looper so
    // work posted to it from other threads can run.
    for (int i = 0; !done.getAsBoolean(); i += 1) {
      assertTrue("no " + what, i < 500);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  private String nextScript() throws InterruptedException {
    // A new script is detected only by comparing it with the previous one, so two identical
    // scripts in a row would not be told apart.
    String before = shadowOf(web).getLastEvaluatedJavascript();
    await("script after " + before, () -> !Objects.equals(before, shadowOf(web).getLastEvaluatedJavascript()));
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  private String reply(String id) throws InterruptedException {
    // For example, id r1 with answer {"status":200} arrives as
    // window.cestiarioNativeReply&&window.cestiarioNativeReply("r1",{"status":200}), and the
    // substring keeps {"status":200}.
    String script = nextScript(), start = "window.cestiarioNativeReply&&window.cestiarioNativeReply(\"" + id + "\",";
    assertTrue(script, script.startsWith(start) && script.endsWith(")"));
    return script.substring(start.length(), script.length() - 1);
  }

  private JSONObject request(String id, String path, String method, String body) throws Exception {
    cloud.request(id, path, method, body, "{}");
    JSONObject reply = new JSONObject(reply(id));
    // The body comes back as a JSON string and is parsed in place so tests can read its fields.
    // Error replies have no body and are returned unchanged.
    return reply.has("body") ? reply.put("body", new JSONObject(reply.getString("body"))) : reply;
  }

  /** Connects, lets a poll find the ticket not yet approved, then approves it as the browser page would. */
  private void signIn(String id) throws Exception {
    cloud.connect(id);
    assertEquals("{}", reply(id));
    // A pending sign-in is kept for ten minutes, 600000 ms, allowing 5 s for the time the call
    // took.
    assertEquals(600_000, session.getLong("pendingUntil", 0) - System.currentTimeMillis(), 5_000);
    Intent browser = shadowOf(app.get()).getNextStartedActivity();
    String url = browser.getDataString(), prefix = "https://pantry-app.example/conectar-android/#ticket=";
    assertTrue(url, Intent.ACTION_VIEW.equals(browser.getAction()) && url.startsWith(prefix));
    // Resuming starts a poll of the pending ticket.
    app.pause().resume();
    // Not approved yet (202): the next poll is due in 3 s, and pausing cancels it.
    BooleanSupplier scheduled = () -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    await("scheduled poll", scheduled);
    app.pause();
    // After pause nothing is left scheduled on the main looper.
    assertFalse(scheduled.getAsBoolean());
    app.resume();
    await("scheduled poll", scheduled);
    HttpURLConnection approve = (HttpURLConnection) new URL("https://pantry-app.example/api/auth/native/approve").openConnection();
    approve.setDoOutput(true);
    try (OutputStream output = approve.getOutputStream()) {
      // The ticket is the URL fragment after the prefix. Posting it to approve marks it as
      // approved on the server.
      output.write(("{\"ticket\":\"" + url.substring(prefix.length()) + "\"}").getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, approve.getResponseCode());
    // Moving the clock 3 s runs the scheduled poll. The poll now receives the token and tells the
    // page through the event.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("window.dispatchEvent(new Event('cestiario:native-account'))", nextScript());
  }

  @Test public void startShowsThePageWithNativeCloudJoined() {
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertEquals("https://pantry-app.example/", shadowOf(web).getLastLoadedUrl());
    assertNotNull(cloud);
  }

  @Test public void requestReachesTheServerWithOnlyTheNamedHeaders() throws Exception {
    cloud.request("r1", "/api/lists/compra_1", "PUT", "{\"nombre\":\"Ñandú\"}",
      "{\"X-Cestiario-Account\":\"cuenta_1\",\"X-Cestiario-Share\":\"no valid!\",\"X-Other\":\"x\"}");
    JSONObject reply = new JSONObject(reply("r1")), echo = new JSONObject(reply.getString("body"));
    assertEquals(200, reply.getInt("status"));
    // The app adds the page origin as the Origin header, and the method, path and body arrive as
    // given, ñ included.
    assertEquals("PUT /api/lists/compra_1 {\"nombre\":\"Ñandú\"} https://pantry-app.example",
      echo.getString("method") + " " + echo.getString("path") + " " + echo.getString("body") + " " + echo.getString("origin"));
    // The server echoes every x- header it gets in lower case. Neither X-Cestiario-Share with this
    // value nor X-Other reached it.
    assertEquals("{\"x-cestiario-account\":\"cuenta_1\"}", echo.getJSONObject("headers").toString());
    // No token is stored yet, so no session is sent.
    assertFalse(echo.getBoolean("session"));
  }

  @Test public void badRequestsGetTheGenericErrorAndBadIdsNoReply() throws Exception {
    // A doubled slash in the path, the PATCH method and a body that is not a JSON object each get
    // only the generic error.
    assertEquals(ERROR, request("e1", "/api//lists", "GET", "").toString());
    assertEquals(ERROR, request("e2", "/api/lists", "PATCH", "").toString());
    assertEquals(ERROR, request("e3", "/api/lists", "POST", "[1]").toString());
    // An id with a space gets no reply at all: after idling, the last script is still the one for
    // e3.
    cloud.request("bad id", "/api/lists", "GET", "", "{}");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"e3\""));
  }

  @Test public void signInThroughTheBrowserStoresTheTokenForLaterRequests() throws Exception {
    signIn("c1");
    // A completed sign-in clears the pending ticket from the preferences.
    assertFalse(session.contains("ticket"));
    assertTrue(request("r2", "/api/lists", "GET", "").getJSONObject("body").getBoolean("session"));
  }

  @Test public void connectRepliesWithAnErrorWhenTheStartFails() throws Exception {
    // With the server down, the start request cannot connect. The finally block restarts the
    // server for the other tests.
    stopServer();
    try {
      cloud.connect("c0");
      assertEquals("{\"error\":\"No se pudo iniciar Google. Revisa tu conexión.\"}", reply("c0"));
    } finally { startServer(); }
  }

  @Test public void aRefusedOrExpiredSignInIsDropped() throws Exception {
    cloud.connect("c2");
    reply("c2");
    // With a verifier that does not hash to the challenge, the server answers the poll with 403,
    // and the app must then drop the pending sign-in.
    session.edit().putString("verifier", "wrong").apply();
    app.pause().resume();
    await("dropped sign-in", () -> !session.contains("ticket"));
    cloud.connect("c3");
    reply("c3");
    // As if the ten minutes had run out while away: dropped with no request.
    session.edit().putLong("pendingUntil", System.currentTimeMillis() - 1).apply();
    app.pause().resume();
    // Checked right after resume, without waiting, because an expired sign-in is removed before
    // any request.
    assertFalse(session.contains("ticket") || session.contains("verifier"));
  }

  @Test public void signOutAndAccountDeletionForgetTheTokenOnlyOnSuccess() throws Exception {
    signIn("c4");
    // A successful logout drops the token, so the next request carries no session.
    assertEquals(200, request("o1", "/api/logout", "POST", "").getInt("status"));
    assertFalse(request("o2", "/api/lists", "GET", "").getJSONObject("body").getBoolean("session"));
    signIn("c5");
    // Only DELETE deletes the account; a POST there is an ordinary request.
    assertTrue(request("o3", "/api/account", "POST", "").getJSONObject("body").getBoolean("session"));
    assertEquals(200, request("o4", "/api/account", "DELETE", "").getInt("status"));
    assertFalse(session.contains("token"));
    // A 43-character token, the length of a real one, that the server does not know. The 401 it
    // gets must leave the token stored.
    session.edit().putString("token", "A".repeat(43)).apply();
    assertEquals(401, request("o5", "/api/logout", "POST", "").getInt("status"));
    assertEquals("A".repeat(43), session.getString("token", ""));
  }
}
