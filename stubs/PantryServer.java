// Stand-in for the pantry server https://pantry-app.example and its Google sign-in, which can't be
// had here. HTTPS on this machine's loopback port 443 with the self-signed key in stubs/pantry.p12;
// stubs/hosts points the name at it. Run on its own from the project folder:
//   java stubs/PantryServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PantryServer {
  /** Pending sign-ins, ticket to challenge; approved holds those the person has signed in for. */
  private static final Map<String, String> challenges = new ConcurrentHashMap<>();
  private static final Set<String> approved = ConcurrentHashMap.newKeySet();
  private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private static final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws Exception {
    char[] password = "stand-in".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("stubs/pantry.p12")) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/", PantryServer::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  /** 32 random bytes as 43 URL-safe characters. */
  private static String secret() {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String field(String json, String name) {
    Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
    return match.find() ? match.group(1) : "";
  }

  private static String quote(String text) {
    StringBuilder out = new StringBuilder("\"");
    for (char item : text.toCharArray()) {
      if (item == '"' || item == '\\') out.append('\\').append(item);
      else if (item < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) item));
      else out.append(item);
    }
    return out.append('"').toString();
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    String ticket = field(body, "ticket");
    int status = 200;
    String reply = "{}";
    if (method.equals("POST") && path.equals("/api/auth/native/start")) {
      ticket = secret();
      challenges.put(ticket, field(body, "challenge"));
      reply = "{\"url\":\"https://pantry-app.example/conectar-android/#ticket=" + ticket + "\",\"ticket\":\"" + ticket + "\"}";
    } else if (method.equals("POST") && path.equals("/api/auth/native/approve")) {
      if (challenges.containsKey(ticket)) approved.add(ticket); else status = 404;
    } else if (method.equals("POST") && path.equals("/api/auth/native/poll")) {
      String challenge = challenges.get(ticket);
      String verified = sha256(field(body, "verifier"));
      if (challenge == null) status = 410;
      else if (!verified.equals(challenge)) status = 403;
      else if (!approved.contains(ticket)) status = 202;
      else {
        challenges.remove(ticket);
        approved.remove(ticket);
        String issued = secret();
        sessions.add(issued);
        reply = "{\"token\":\"" + issued + "\"}";
      }
    } else if (method.equals("POST") && path.equals("/api/logout") || method.equals("DELETE") && path.equals("/api/account")) {
      if (!sessions.remove(token)) status = 401;
    } else {
      StringBuilder headers = new StringBuilder();
      for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
        String name = header.getKey().toLowerCase(Locale.ROOT);
        if (name.startsWith("x-")) headers.append(headers.length() == 0 ? "" : ",").append(quote(name)).append(':').append(quote(header.getValue().get(0)));
      }
      reply = "{\"method\":" + quote(method) + ",\"path\":" + quote(path) + ",\"body\":" + quote(body) + ",\"headers\":{" + headers
        + "},\"origin\":" + quote(String.valueOf(exchange.getRequestHeaders().getFirst("Origin"))) + ",\"session\":" + sessions.contains(token) + "}";
    }
    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, data.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(data); }
  }

  private static String sha256(String text) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception error) { throw new IllegalStateException(error); }
  }
}
