/*
 * Runs one test per library job: certs are fetched or built, wrapped in Cert, and checked alone or
 * through a Context built with chained setters and sealed by complete. Authorization files live in
 * a temporary folder and are rewritten through write, while awaitAllowed polls until a context has
 * reloaded them. The last tests reach into the internal wrappers to check native release and the
 * system property that picks the implementation.
 */
package syrenia.security.yca;

import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static syrenia.security.yca.Certs.cert;
import static syrenia.security.yca.Certs.inHours;
import static syrenia.security.yca.Certs.tamper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syrenia.security.yca.internal.NativeYCA;
import syrenia.security.yca.internal.YCACert;
import syrenia.security.yca.internal.YCAContext;
import syrenia.security.yca.internal.YCAProvider;

/** One test for each job of the library, in the order of the job list. */
public class JobsTest {
  static final InetAddress LOCAL = address("127.0.0.1");
  /**
   * No cert built here lists this address, so matching against it alone is expected to fail.
   */
  static final InetAddress OTHER = address("127.0.0.5");
  /**
   * Trusts only app.router, so a chain walk steps past that link alone.
   */
  static final TrustedRouterCallback ROUTER = appId -> appId.equals("app.router");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Turns the checked exception into an AssertionError so the static constants above can be built
   * in field initializers.
   */
  static InetAddress address(String text) {
    try {
      return InetAddress.getByName(text);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Writes the text to the file, dated a second ahead so that a scan made before sees it changed. */
  static File write(File file, String text) throws Exception {
    // getBytes uses the platform charset; every text written here is plain ASCII.
    Files.write(file.toPath(), text.getBytes());
    file.setLastModified(System.currentTimeMillis() + 1000);
    return file;
  }

  /** Waits at most ten seconds for the context to allow the app id. */
  static void awaitAllowed(Context context, String appId) throws Exception {
    // The loop has no exit test: it ends by returning on success or by rethrowing the last refusal
    // once the deadline has passed, sleeping 10 ms before each retry.
    for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
      try {
        context.validateClientAppId(appId);
        return;
      } catch (YCAUnauthorizedAppIdException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
      }
    }
  }

  @Test
  public void job01GetCertOnce() throws Exception {
    assertEquals("app.one", new Cert(YCA.getCertOnce("app.one")).getPeerAppid());
    // Both a null and an empty app id are refused with the base exception.
    assertThrows(YCAException.class, () -> YCA.getCertOnce(null));
    assertThrows(YCAException.class, () -> YCA.getCertOnce(""));
  }

  @Test
  public void job02AppendCertOnce() throws Exception {
    String received = YCA.getCertOnce("app.one");
    // The received text stays as the prefix and the appending app's cert follows a "|", so that
    // app reads as the originator.
    String chain = YCA.appendCertOnce(received, "app.two");
    assertTrue(chain.startsWith(received + "|"));
    Cert cert = new Cert(chain);
    assertEquals("app.two", cert.getOriginatorAppid());
    // A context that allows any app id still accepts the chain's signatures.
    new Context().allowAnyAppId(true).complete().checkSig(cert);
  }

  @Test
  public void job03CertDatabase() throws Exception {
    CertDatabase db = new CertDatabase();
    // A second database, showing that closing one leaves another usable.
    CertDatabase other = new CertDatabase();
    String cert = db.getCert("app.db");
    assertEquals("app.db", new Cert(cert).getPeerAppid());
    assertEquals(cert, db.getCert("app.db"));
    String front = YCA.getCertOnce("app.front");
    assertEquals(front + "|" + cert, db.appendCert(front, "app.db"));
    assertTrue(Arrays.asList(db.getAppidList().split(",")).contains("app.db"));
    // After closeDB this instance refuses use with IllegalStateException, yet the other one still
    // returns the same text.
    db.closeDB();
    assertThrows(IllegalStateException.class, () -> db.getCert("app.db"));
    assertEquals(cert, other.getCert("app.db"));
  }

  @Test
  public void job04ReadCert() throws Exception {
    long expiry = inHours(48);
    // A version-2 cert with a user id and two comma-separated addresses; its expiry is in seconds,
    // hence the multiplication by 1000 when compared with getExpiry.
    String text = cert(2, "app.one", "user.1", "127.0.0.1,127.0.0.5", expiry);
    Cert cert = new Cert(text);
    assertEquals("user.1", cert.getUserId());
    assertEquals(Arrays.asList(LOCAL, OTHER), Arrays.asList(cert.getAddresses()));
    assertEquals(new Date(expiry * 1000), cert.getExpiry());
    assertEquals(2, cert.getVersion());
    // A single cert has no originator.
    assertNull(cert.getOriginatorAppid());
    assertEquals(text, cert.getCertString());
    assertEquals("Cert [" + text + "]", cert.toString());
    assertEquals(LOCAL, new Cert(cert(1, "app.v1", null, "127.0.0.1", expiry)).getAddr());

    // Three links: app.one, app.mid, app.router. getOriginatorAppid gives the second link,
    // app.mid, and the ROUTER walk steps past app.router to the same id.
    Cert chain = new Cert(YCA.appendCertOnce(YCA.appendCertOnce(text, "app.mid"), "app.router"));
    assertEquals("app.one", chain.getPeerAppid());
    assertEquals("app.mid", chain.getOriginatorAppid());
    assertEquals("app.mid", chain.getClientAppid(ROUTER));

    assertThrows(YCACertFormatErrorException.class, () -> new Cert("not a cert"));
    // The cast selects the String constructor.
    assertThrows(YCAException.class, () -> new Cert((String) null));
    // After close, reads fail with IllegalStateException.
    cert.close();
    assertThrows(IllegalStateException.class, cert::getPeerAppid);
  }

  @Test
  public void job05CheckCertByItself() throws Exception {
    Cert cert = new Cert(YCA.getCertOnce("app.one"));
    cert.checkFresh();
    // checkFresh refuses a cert with 23 hours left although it has not yet expired.
    assertThrows(YCAExpiredCertException.class,
        () -> new Cert(cert(2, "app.one", null, "127.0.0.1", inHours(23))).checkFresh());
    // Passes when any given address is in the cert; here LOCAL is second.
    cert.matchAddresses(new InetAddress[] { OTHER, LOCAL });
    assertThrows(YCAInvalidAddressException.class, () -> cert.matchAddresses(new InetAddress[] { OTHER }));
    Cert v1 = new Cert(cert(1, "app.v1", null, "127.0.0.1", inHours(48)));
    v1.matchAddr(LOCAL);
    assertThrows(YCAInvalidAddressException.class, () -> v1.matchAddr(OTHER));
    // The single-address matchAddr works on the version-1 cert, while on this cert it raises
    // exactly the base YCAException.
    assertEquals(YCAException.class, assertThrows(YCAException.class, () -> cert.matchAddr(LOCAL)).getClass());
  }

  @Test
  public void job06BuildPolicy() throws Exception {
    // The setters chain on one context and nothing is checked until complete seals it; before
    // that, checks fail, and afterwards setters and a second complete fail, each with
    // IllegalStateException.
    Context context = new Context().allowedAppIds(singleton("app.one")).deniedAppIds(singleton("app.bad"))
        .allowedUserIds(singleton("user.1")).deniedUserIds(singleton("user.bad")).authzFilesCheckInterval(1000L)
        .trustedAppId("trusted.app");
    Cert cert = new Cert(YCA.getCertOnce("app.one"));
    assertThrows(IllegalStateException.class, () -> context.checkSig(cert));
    context.complete();
    context.checkSig(cert);
    assertThrows(IllegalStateException.class, () -> context.allowAnyAppId(true));
    assertThrows(IllegalStateException.class, context::complete);

    // The five-argument constructor gives a context usable at once, with no complete call.
    Context built = new Context(singleton("app.one"), Collections.<String>emptySet(), null, null, false);
    built.validateClientAppId("app.one");
    assertThrows(YCAUnauthorizedAppIdException.class, () -> built.validateClientAppId("app.two"));
  }

  @Test
  public void job07CheckSig() throws Exception {
    Context context = new Context().allowAnyAppId(true).complete();
    // A changed signature, version 3, and a body with no address field each get their own
    // exception type.
    assertThrows(YCAInvalidSignatureException.class,
        () -> context.checkSig(new Cert(tamper(YCA.getCertOnce("app.one")))));
    assertThrows(YCAUnsupportedVersionException.class,
        () -> context.checkSig(new Cert(cert(3, "app.one", null, "127.0.0.1", inHours(48)))));
    assertThrows(YCAIncompleteCertException.class,
        () -> context.checkSig(new Cert(Certs.sign("v=2;a=app.one;t=" + inHours(48)))));
  }

  @Test
  public void job08CheckValidity() throws Exception {
    File ips = write(folder.newFile(), "Deny 127.0.0.3\n");
    Context context = new Context().allowedAppIds(singleton("app.one")).trustedIpFiles(Arrays.asList(ips)).complete();
    Cert cert = new Cert(cert(2, "app.one", null, "127.0.0.1,127.0.0.3", inHours(48)));
    context.checkValidity(cert, LOCAL);
    // The array form passes when any one address matches.
    context.checkValidity(cert, new InetAddress[] { OTHER, LOCAL });
    assertThrows(YCAExpiredCertException.class,
        () -> context.checkValidity(new Cert(cert(2, "app.one", null, "127.0.0.1", inHours(-1))), LOCAL));
    assertThrows(YCAInvalidAddressException.class, () -> context.checkValidity(cert, OTHER));
    assertThrows(YCAInvalidAddressException.class, () -> context.checkValidity(cert, address("127.0.0.3")));
  }

  @Test
  public void job09ValidateAll() throws Exception {
    File ips = write(folder.newFile(), "Allow 127.0.0.9\n");
    Context context = new Context().allowedAppIds(Arrays.asList("app.one", "app.mid"))
        .trustedIpFiles(Arrays.asList(ips)).trustedAppId("trusted.app").complete();
    Cert cert = new Cert(new CertDatabase().getCert("app.one"));
    InetAddress[] local = { LOCAL };
    // validateAll takes an address array with a set of router ids, or one address with a callback;
    // an empty set trusts no router.
    assertEquals("app.one", context.validateAll(cert, local, Collections.<String>emptySet()));
    assertEquals("app.one", context.validateAll(cert, LOCAL, ROUTER));
    assertEquals("app.one", context.validateAll(cert, LOCAL, Collections.<String>emptySet()));
    Cert chain = new Cert(YCA.appendCertOnce(YCA.getCertOnce("app.mid"), "app.router"));
    // Naming app.router as a router, by set or by callback, resolves the chain to app.mid.
    assertEquals("app.mid", context.validateAll(chain, local, singleton("app.router")));
    assertEquals("app.mid", context.validateAll(chain, local, ROUTER));
    // From a trusted IP even a cert with a broken signature passes, and the result is the
    // context's trusted app id, not one from the cert.
    assertEquals("trusted.app", context.validateAll(new Cert(tamper(cert.getCertString())),
        new InetAddress[] { address("127.0.0.9") }, ROUTER));

    // OTHER is neither in the cert nor trusted.
    assertThrows(YCAInvalidAddressException.class, () -> context.validateAll(cert, OTHER, ROUTER));
    assertThrows(YCAUnauthorizedAppIdException.class,
        () -> context.validateAll(new Cert(YCA.getCertOnce("app.two")), local, ROUTER));
    // User-id denial also applies inside validateAll.
    Context users = new Context().allowAnyAppId(true).deniedUserIds(singleton("user.bad")).complete();
    assertThrows(YCAUnauthorizedUserIdException.class,
        () -> users.validateAll(new Cert(cert(2, "app.one", "user.bad", "127.0.0.1", inHours(48))), local, ROUTER));
  }

  @Test
  public void job10ValidateIdsOnTheirOwn() throws Exception {
    Context context = new Context().allowedAppIds(singleton("app.one")).allowedUserIds(singleton("user.1")).complete();
    context.validateClientAppId("app.one");
    assertThrows(YCAUnauthorizedAppIdException.class, () -> context.validateClientAppId("app.two"));
    context.validateClientUserId("app.one", "user.1");
    // The user check takes the app id too; user.2 is outside the allowed set.
    assertThrows(YCAUnauthorizedUserIdException.class, () -> context.validateClientUserId("app.one", "user.2"));

    // A context with no setter called fails complete with exactly the base YCAException.
    assertEquals(YCAException.class, assertThrows(YCAException.class, () -> new Context().complete()).getClass());
  }

  @Test
  public void job11AuthzFiles() throws Exception {
    // Ids on an Allow line are space-separated and may start with a digit; the trusted-IP file
    // accepts IPv6 too, and the 20 ms interval lets changes show up quickly.
    File apps = write(folder.newFile(), "Allow app.file 9app\n");
    File users = write(folder.newFile(), "Allow user.file\n");
    File ips = write(folder.newFile(), "Allow 127.0.0.7 ::7\n");
    Context context = new Context().appIdFiles(Arrays.asList(apps)).userIdFiles(Arrays.asList(users))
        .trustedIpFiles(Arrays.asList(ips)).authzFilesCheckInterval(20L).complete();
    context.validateClientAppId("app.file");
    context.validateClientAppId("9app");
    context.validateClientUserId("app.file", "user.file");
    assertThrows(YCAUnauthorizedUserIdException.class, () -> context.validateClientUserId("app.file", "user.2"));
    // isTrustedIp returns "trusted" for a listed address and null for an unlisted one.
    assertEquals("trusted", context.isTrustedIp(new InetAddress[] { address("127.0.0.7") }));
    assertEquals("trusted", context.isTrustedIp(new InetAddress[] { address("::7") }));
    assertNull(context.isTrustedIp(new InetAddress[] { LOCAL }));

    // A reload replaces the old lists: app.new becomes allowed and app.file no longer is.
    write(apps, "Allow app.new\n");
    awaitAllowed(context, "app.new");
    assertThrows(YCAUnauthorizedAppIdException.class, () -> context.validateClientAppId("app.file"));
    // Lowercase "allow" is rejected, so after several intervals the context still holds its last
    // good lists and app.new stays allowed.
    write(apps, "allow app.bad\n");
    Thread.sleep(100);
    context.validateClientAppId("app.new");
    // A later valid file is picked up, so one bad load does not stop reloading.
    write(apps, "Allow app.later\n");
    awaitAllowed(context, "app.later");

    // An app-id file that does not exist makes complete fail.
    Context missing = new Context().allowedAppIds(singleton("app.one"))
        .appIdFiles(Arrays.asList(new File(folder.getRoot(), "missing")));
    assertThrows(YCAException.class, missing::complete);
  }

  @Test
  public void job12ValidateAndClientAppid() throws Exception {
    Context context = new Context().allowAnyAppId(true).complete();
    String chain = YCA.appendCertOnce(YCA.getCertOnce("app.client"), "app.router");
    // Passes when any address matches; with a null callback nothing is trusted, so the last link,
    // app.router, is returned.
    assertEquals("app.client", context.validateAndClientAppid(chain, new InetAddress[] { OTHER, LOCAL }, ROUTER));
    assertEquals("app.router", context.validateAndClientAppid(chain, LOCAL, null));
    assertThrows(YCAInvalidAddressException.class,
        () -> context.validateAndClientAppid(chain, new InetAddress[] { OTHER }, ROUTER));
  }

  @Test
  public void job13Release() throws Exception {
    Context context = new Context().allowAnyAppId(true).complete();
    Cert cert = new Cert(YCA.getCertOnce("app.one"));
    context.checkSig(cert);
    // release frees the native context; any later check fails with IllegalStateException.
    context.release();
    assertThrows(IllegalStateException.class, () -> context.checkSig(cert));

    // delete frees as release does, so the Cleaner must not free the pointer again.
    YCACert ycaCert = new YCACert(YCA.getCertOnce("app.one"));
    ycaCert.delete();
    // The wrapper's toString ends with its deallocator's pointer and ownership flag, which delete
    // has set to 0 and false.
    assertTrue(ycaCert.toString(), ycaCert.toString().endsWith("deallocator=0:false]"));
    YCAContext ycaContext = new YCAContext();
    ycaContext.delete();
    assertTrue(ycaContext.toString(), ycaContext.toString().endsWith("deallocator=0:false]"));
  }

  @Test
  public void job14ChooseImplementation() throws Exception {
    // This property names the implementation class; an unknown class makes getYca fail, and the
    // finally block clears it so later tests see the default.
    String key = "syrenia.security.yca.YcaImpl";
    try {
      System.setProperty(key, NativeYCA.class.getName());
      assertTrue(YCAProvider.getYca() instanceof NativeYCA);
      System.setProperty(key, "no.such.Impl");
      assertThrows(YCAException.class, YCAProvider::getYca);
    } finally {
      System.clearProperty(key);
    }
    // With the property cleared, the shell is a NativeYCA.
    assertTrue(YCAShell.getShell() instanceof NativeYCA);
  }
}
