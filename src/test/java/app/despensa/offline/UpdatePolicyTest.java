/*
 * Pins the time rules and download checks of UpdatePolicy with a fixed clock. Each boundary is
 * tested one millisecond short and exactly on it. A last time later than now, or 0, counts as the
 * clock having moved back, which always allows the action.
 */
package app.despensa.offline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
  private static final long NOW = 1_800_000_000_000L;
  /**
   * 64 lowercase hex digits. The same digits in upper case are refused.
   */
  private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

  @Test public void checksEveryFifteenMinutesOrWhenTheClockMovedBack() {
    // 900000 ms is 15 minutes, so 899999 ms is one short and gives no check. A true third argument
    // forces one anyway.
    assertFalse(UpdatePolicy.shouldCheck(NOW, NOW - 899_999, false));
    assertTrue(UpdatePolicy.shouldCheck(NOW, NOW - 900_000, false));
    assertTrue(UpdatePolicy.shouldCheck(NOW, NOW + 1, false));
    assertTrue(UpdatePolicy.shouldCheck(NOW, 0, false));
    assertTrue(UpdatePolicy.shouldCheck(NOW, NOW, true));
  }

  @Test public void promptsForANewVersionAtOnceElseDaily() {
    // 86400000 ms is one day. When the two version numbers differ, as 7 and 8, the prompt comes at
    // once.
    assertFalse(UpdatePolicy.shouldPrompt(NOW, NOW - 86_399_999, 7, 7, false));
    assertTrue(UpdatePolicy.shouldPrompt(NOW, NOW - 86_400_000, 7, 7, false));
    assertTrue(UpdatePolicy.shouldPrompt(NOW, NOW, 7, 8, false));
    assertTrue(UpdatePolicy.shouldPrompt(NOW, NOW + 1, 7, 7, false));
    assertTrue(UpdatePolicy.shouldPrompt(NOW, NOW, 7, 7, true));
  }

  @Test public void offersOnlyNewerVersionsWithASafeUrlAndHash() {
    String url = "https://pantry-app.example/downloads/Cestiario-1.26.0.apk";
    // Only a higher version, 26 over 25, is offered. An equal one is not.
    assertTrue(UpdatePolicy.canOffer(25, 26, url, HASH));
    assertFalse(UpdatePolicy.canOffer(26, 26, url, HASH));
    assertFalse(UpdatePolicy.canOffer(25, 26, url, HASH.toUpperCase()));
    // Each bad URL changes one thing: the http scheme, the host, an explicit port, user info, a
    // query, a fragment, a percent-escaped file name, a two-part version and a URL that cannot be
    // parsed.
    for (String bad : new String[]{url.replace("https:", "http:"), url.replace("pantry-app", "other"),
        url.replace(".example/", ".example:8443/"), url.replace("//", "//user@"), url + "?x=1", url + "#x",
        url.replace("/Cestiario", "/%43estiario"), url.replace("1.26.0", "1.26"),
        "https:// bad"})
      assertFalse(bad, UpdatePolicy.canOffer(25, 26, bad, HASH));
  }

  @Test public void aNewVisitAfterThirtySecondsOrWhenTheClockMovedBack() {
    // The threshold is 30000 ms, so 29999 ms since the last visit is still the same visit.
    assertFalse(UpdatePolicy.isNewVisit(NOW, NOW - 29_999));
    assertTrue(UpdatePolicy.isNewVisit(NOW, NOW - 30_000));
    assertTrue(UpdatePolicy.isNewVisit(NOW, NOW + 1));
    assertTrue(UpdatePolicy.isNewVisit(NOW, 0));
  }
}
