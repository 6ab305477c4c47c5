/*
 * Pure time and version rules for update checks, update prompts, offered downloads and visits.
 * Each time rule also fires when now is earlier than the stored time, so a clock set backwards
 * never blocks it.
 */
package app.despensa.offline;

import java.net.URI;

public final class UpdatePolicy {
  private UpdatePolicy() {}

  public static boolean shouldCheck(long now, long lastCheck, boolean force) {
    // 15 minutes is 900,000 ms; with lastCheck 1,000,000, a check is due from now 1,900,000.
    return force || lastCheck == 0 || now < lastCheck || now - lastCheck >= 15 * 60 * 1000;
  }

  public static boolean shouldPrompt(long now, long lastPrompt, int lastVersion, int currentVersion, boolean force) {
    // A changed version prompts at once; otherwise the wait is 86,400,000 ms.
    return force || lastVersion != currentVersion || now < lastPrompt || now - lastPrompt >= 24 * 60 * 60 * 1000;
  }

  public static boolean canOffer(int currentVersion, int updateVersion, String url, String sha256) {
    // Needs a strictly newer version and a lowercase 64-hex SHA-256, and the URL must use HTTPS on
    // the fixed host with no port, user info, query, fragment or percent-escapes, and a
    // /downloads/Cestiario-x.y.z.apk path.
    if (updateVersion <= currentVersion || url == null || url.length() > 240 || sha256 == null || !sha256.matches("[a-f0-9]{64}")) return false;
    try {
      URI uri = new URI(url);
      return "https".equals(uri.getScheme())
        && "pantry-app.example".equals(uri.getHost())
        && uri.getPort() == -1
        && uri.getUserInfo() == null
        && uri.getQuery() == null
        && uri.getFragment() == null
        && uri.getRawPath().equals(uri.getPath())
        && uri.getPath().matches("/downloads/Cestiario-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk");
    } catch (Exception error) { return false; }
  }

  public static boolean isNewVisit(long now, long lastVisit) {
    // Visits less than 30,000 ms apart count as the same visit.
    return lastVisit == 0 || now < lastVisit || now - lastVisit >= 30_000;
  }
}
