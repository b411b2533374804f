/*
 * Drives the older API with the same fixtures as the newer tests: cert texts come from YCA,
 * CertDatabase or the Certs helpers, are wrapped in Cert, and are checked alone or through a
 * Context. Each assertThrows pins the exact exception type raised for one kind of failure.
 */
package com.yahoo.syrenia.yca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static syrenia.security.yca.Certs.cert;
import static syrenia.security.yca.Certs.inHours;
import static syrenia.security.yca.Certs.sign;
import static syrenia.security.yca.Certs.tamper;

import java.net.InetAddress;

import org.junit.Test;

/** The older API, which wraps syrenia.security.yca and translates its exceptions. */
public class OlderApiTest {
  static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
  /**
   * Only app.router counts as a trusted router, so a chain ending in it resolves to the app behind
   * it.
   */
  static final TrustedRouterCallback ROUTER = appId -> appId.equals("app.router");

  @Test
  public void job15OlderApi() throws Exception {
    // A two-link chain: the cert for app.old, then one for app.router, which reads back as the
    // originator.
    String chain = YCA.appendCertOnce(YCA.getCertOnce("app.old"), "app.router");
    CertDatabase db = new CertDatabase();
    String dbCert = db.getCert("app.old");
    assertEquals(dbCert, db.getCert("app.old"));
    // appendCert joins with "|" and puts the database's cert after the chain it is given.
    assertEquals(chain + "|" + dbCert, db.appendCert(chain, "app.old"));

    Cert cert = new Cert(chain);
    assertEquals("app.old", cert.getPeerAppid());
    assertEquals("app.router", cert.getOriginatorAppid());
    assertEquals("app.old", cert.getClientAppid(ROUTER));
    cert.checkFresh();
    Cert v1 = new Cert(cert(1, "app.v1", null, "127.0.0.1", inHours(48)));
    assertEquals(LOCAL, v1.getAddr());
    // Expiry is stored in seconds, so the Date's milliseconds are compared with two seconds of
    // slack for the time between the two inHours calls.
    assertEquals(inHours(48) * 1000, v1.getExpiry().getTime(), 2000);
    v1.matchAddr(LOCAL);

    // This Context is used without calling complete.
    Context context = new Context();
    context.checkSig(cert);
    context.checkValidity(cert, LOCAL);
    assertEquals("app.old", context.validateAndClientAppid(chain, LOCAL, ROUTER));
  }

  @Test
  public void exceptionTranslation() throws Exception {
    // A null text raises the base YCAException rather than a format error.
    assertThrows(YCAException.class, () -> new Cert(null));
    assertThrows(YCACertFormatErrorException.class, () -> new Cert("not a cert"));
    assertThrows(YCAExpiredCertException.class,
        () -> new Cert(cert(2, "app.old", null, "127.0.0.1", inHours(1))).checkFresh());
    Cert v1 = new Cert(cert(1, "app.v1", null, "127.0.0.1", inHours(48)));
    assertThrows(YCAInvalidAddressException.class, () -> v1.matchAddr(InetAddress.getByName("127.0.0.5")));
    // Comparing getClass pins the base type itself, since assertThrows alone would also accept any
    // subclass.
    assertEquals(YCAException.class,
        assertThrows(YCAException.class, () -> new Cert(YCA.getCertOnce("app.old")).matchAddr(LOCAL)).getClass());
    assertThrows(YCAException.class, () -> YCA.getCertOnce(""));

    Context context = new Context();
    String good = YCA.getCertOnce("app.old");
    // tamper changes only the signature's last character, so the body parses but the signature
    // check fails.
    String tampered = tamper(good);
    assertThrows(YCAInvalidSignatureException.class, () -> context.checkSig(new Cert(tampered)));
    assertThrows(YCAUnsupportedVersionException.class,
        () -> context.checkSig(new Cert(cert(3, "app.old", null, "127.0.0.1", inHours(48)))));
    assertThrows(YCAIncompleteCertException.class,
        () -> context.checkSig(new Cert(sign("v=2;a=app.old;t=" + inHours(48)))));
    String expired = cert(2, "app.old", null, "127.0.0.1", inHours(-1));
    assertThrows(YCAExpiredCertException.class, () -> context.checkValidity(new Cert(expired), LOCAL));
    assertThrows(YCAInvalidAddressException.class,
        () -> context.checkValidity(new Cert(good), InetAddress.getByName("127.0.0.5")));
    assertThrows(YCAExpiredCertException.class, () -> context.validateAndClientAppid(expired, LOCAL, ROUTER));
    // With a tampered chain and a null address, the signature error is the one reported.
    assertThrows(YCAInvalidSignatureException.class, () -> context.validateAndClientAppid(tampered, null, ROUTER));
  }
}
