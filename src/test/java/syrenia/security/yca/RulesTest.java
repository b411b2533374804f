/*
 * Pins the decision rules under the jobs: how allow and deny lists combine for app ids, user ids
 * and trusted IPs, how a chain is walked past trusted routers, and how an authorization file is
 * parsed and reloaded. Each case builds its own context with chained setters and complete, writes
 * files through JobsTest.write, and drives AuthzFile directly through loadIfStale and isStale.
 */
package syrenia.security.yca;

import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static syrenia.security.yca.JobsTest.address;
import static syrenia.security.yca.JobsTest.write;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syrenia.security.yca.internal.AuthzFile;

/** The rules that the jobs rest on. */
public class RulesTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void appIdRules() throws Exception {
    Context both = new Context().allowedAppIds(singleton("app.one")).deniedAppIds(singleton("app.one")).complete();
    // An id on both lists is refused: deny wins.
    assertThrows(YCAUnauthorizedAppIdException.class, () -> both.validateClientAppId("app.one"));

    // allowAnyAppId admits every id that is not denied.
    Context any = new Context().allowAnyAppId(true).deniedAppIds(singleton("app.bad")).complete();
    any.validateClientAppId("app.any");
    assertThrows(YCAUnauthorizedAppIdException.class, () -> any.validateClientAppId("app.bad"));

    // A deny list alone admits nothing: with no allow list and no allowAnyAppId, even an undenied
    // id is refused.
    Context denyOnly = new Context().deniedAppIds(singleton("app.bad")).complete();
    assertThrows(YCAUnauthorizedAppIdException.class, () -> denyOnly.validateClientAppId("app.one"));
  }

  @Test
  public void userIdRules() throws Exception {
    Context both = new Context().allowAnyAppId(true).allowedUserIds(singleton("user.1"))
        .deniedUserIds(singleton("user.1")).complete();
    // For user ids, too, deny wins over allow.
    assertThrows(YCAUnauthorizedUserIdException.class, () -> both.validateClientUserId("app.one", "user.1"));

    Context denied = new Context().allowAnyAppId(true).deniedUserIds(singleton("user.bad")).complete();
    denied.validateClientUserId("app.one", "user.1");
    // With a deny list, an unlisted user passes but a null user id is refused.
    assertThrows(YCAUnauthorizedUserIdException.class, () -> denied.validateClientUserId("app.one", null));

    Context allowed = new Context().allowAnyAppId(true).allowedUserIds(singleton("user.1")).complete();
    // With an allow list, a null user id is refused as well.
    assertThrows(YCAUnauthorizedUserIdException.class, () -> allowed.validateClientUserId("app.one", null));

    // With no user lists at all, any user id passes, null included.
    Context none = new Context().allowAnyAppId(true).complete();
    none.validateClientUserId("app.one", null);
    none.validateClientUserId("app.one", "user.any");
  }

  @Test
  public void trustedAndUntrustedIps() throws Exception {
    File ips = write(folder.newFile(), "Allow 127.0.0.2 127.0.0.3\nDeny 127.0.0.3 127.0.0.4\n");
    Context context = new Context().allowedAppIds(singleton("app.one")).trustedIpFiles(Arrays.asList(ips)).complete();
    InetAddress trusted = address("127.0.0.2"), both = address("127.0.0.3"), untrusted = address("127.0.0.4");
    // Order matters: trusted before untrusted gives "trusted", untrusted before trusted is
    // refused, an address on both lists is refused, and an unlisted one gives null.
    assertEquals("trusted", context.isTrustedIp(new InetAddress[] { trusted, untrusted }));
    assertThrows(YCAInvalidAddressException.class, () -> context.isTrustedIp(new InetAddress[] { both }));
    assertThrows(YCAInvalidAddressException.class, () -> context.isTrustedIp(new InetAddress[] { untrusted, trusted }));
    assertNull(context.isTrustedIp(new InetAddress[] { address("127.0.0.1") }));
    // A null element fails with YCAException.
    assertThrows(YCAException.class, () -> context.isTrustedIp(new InetAddress[] { null }));
  }

  @Test
  public void trustedRouterWalk() throws Exception {
    // Links in order: app.a, app.b, app.c.
    Cert chain = new Cert(YCA.appendCertOnce(YCA.appendCertOnce(YCA.getCertOnce("app.a"), "app.b"), "app.c"));
    // The walk starts at the last link and steps back past each trusted one: null trusts nothing,
    // giving app.c; trusting app.c gives app.b; trusting all reaches app.a. Trusting only app.b
    // still gives app.c, because the walk stops at the first untrusted link from the end.
    assertEquals("app.c", chain.getClientAppid(null));
    assertEquals("app.b", chain.getClientAppid(appId -> appId.equals("app.c")));
    assertEquals("app.a", chain.getClientAppid(appId -> true));
    assertEquals("app.c", chain.getClientAppid(appId -> appId.equals("app.b")));
  }

  @Test
  public void authzFileSyntax() throws Exception {
    // "#" starts a comment even after ids, blank lines are skipped, Allow or Deny may appear
    // mid-line to switch lists for the ids after it, and app ids and addresses share one file.
    File file = write(folder.newFile(), "# comment\nAllow app.a 9app # trailing\nDeny app.d Allow app-e\n\nDeny 127.0.0.1\n");
    AuthzFile authz = new AuthzFile(file);
    authz.loadIfStale();
    assertEquals(new HashSet<>(Arrays.asList("app.a", "9app", "app-e")), authz.getAllowedIds());
    assertEquals(new HashSet<>(Arrays.asList("app.d", "127.0.0.1")), authz.getDeniedIds());

    write(file, "Allow app.new\nallow app.bad\n");
    // isStale sees the new time; loadIfStale then rejects the lowercase keyword with IOException
    // and keeps the previous lists.
    assertTrue(authz.isStale());
    assertThrows(IOException.class, authz::loadIfStale);
    assertEquals(new HashSet<>(Arrays.asList("app.a", "9app", "app-e")), authz.getAllowedIds());
  }
}
