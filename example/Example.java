import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import syrenia.security.yca.Cert;
import syrenia.security.yca.CertDatabase;
import syrenia.security.yca.Context;

/**
 * Uses the library as a service does: gets the cert for a client app id, then checks it as sent
 * from an address against a policy that allows the given app ids.
 * Arguments: client-app-id address allowed-app-id...
 */
public class Example {
  public static void main(String[] args) {
    try {
      String certText = new CertDatabase().getCert(args[0]);
      Context context = new Context().allowedAppIds(Arrays.asList(args).subList(2, args.length)).complete();
      String clientAppId = context.validateAll(new Cert(certText),
          new InetAddress[] { InetAddress.getByName(args[1]) }, Collections.<String>emptySet());
      System.out.println(clientAppId);
    } catch (Exception e) {
      System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }
}
