/*
 * Exposes a single process-wide YCAServerInterface implementation, obtained from YCAProvider when
 * the class is first loaded. Callers reach it through getShell, which hands back the provider's
 * object itself. Each interface method in this class passes its arguments straight to that object
 * and returns its result or exception unchanged. Two static helpers convert between arrays of
 * InetAddress and InetSocketAddress, so address-based checks can be fed either form.
 */
package syrenia.security.yca;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;

import syrenia.security.yca.internal.LightweightYCAContext;
import syrenia.security.yca.internal.YCAProvider;

public class YCAShell implements YCAServerInterface
{
  /**
   * Set exactly once by the static initializer and shared by every caller; all delegating methods
   * below forward to this object.
   */
  private static final YCAServerInterface shell;
  static
  {
    try
    {
      shell = YCAProvider.getYca();
    }
    catch (YCAException e)
    {
      // A checked YCAException cannot leave a static initializer, so it is wrapped; the JVM then
      // reports it as ExceptionInInitializerError, and later uses of the class fail with
      // NoClassDefFoundError.
      throw new RuntimeException(e);
    }
  }
    
  /**
   * Returns the provider object chosen at class load, not a YCAShell, so every call yields the
   * same instance.
   */
  public static YCAServerInterface getShell()
  {
	return shell;
  }
  
  private YCAShell()
  {
    // Don't create an instance of the shell.
    // Always use getShell
  }

  @Override
  public String appendCert(CertDatabase db, String receivedCert, String appid) throws YCAException
  {
    return shell.appendCert(db, receivedCert, appid);
  }

  @Override
  public String appendCertOnce(String receivedCert, String appid) throws YCAException
  {
    return shell.appendCertOnce(receivedCert, appid);
  }

  @Override
  public int certAddressesMatch(Cert ycert, InetSocketAddress[] addr) throws YCAException
  {
    
    return shell.certAddressesMatch(ycert, addr);
  }

  @Override
  public int certAddressesMatch(Cert cert, InetAddress[] addr) throws YCAException
  {
    return shell.certAddressesMatch(cert, addr);
  }

  @Override
  public int certAddrMatch(Cert ycert, InetAddress addr) throws YCAException
  {
    return shell.certAddrMatch(ycert, addr);
  }

  @Override
  public int certSigCheck(LightweightYCAContext ctx, Cert ycert) throws YCAException
  {
    return shell.certSigCheck(ctx, ycert);
  }

  @Override
  public int certValidityAddrCheck(LightweightYCAContext context, Cert cert, InetAddress[] inetAddresses) throws YCAException
  {
    return shell.certValidityAddrCheck(context,cert,inetAddresses);
  }

  @Override
  public int certValidityAddrCheck(LightweightYCAContext ctx, Cert ycert, InetSocketAddress[] addr) throws YCAException
  {
    return shell.certValidityAddrCheck(ctx,ycert,addr);
  }

  @Override
  public int certValidityCheck(LightweightYCAContext ctx, Cert ycert, InetAddress addr) throws YCAException
  {
    return shell.certValidityCheck(ctx,ycert,addr);
  }

  @Override
  public int checkFresh(Cert ycert) throws YCAException
  {
    return shell.checkFresh(ycert);
  }

  @Deprecated
  @Override
  public String validateClientAndAppid(LightweightYCAContext context, String certificates, InetAddress addr, TrustedRouterCallback trustedRouterCallback) throws YCAException
  {
    return shell.validateClientAndAppid(context,certificates,addr,trustedRouterCallback);
  }

  @Override
  public String validateClientAndAppid(LightweightYCAContext context, String certificates, InetAddress[] addresses, TrustedRouterCallback trustedRouterCallback) throws YCAException
  {
    return shell.validateClientAndAppid(context,certificates,addresses,trustedRouterCallback);
  }

  @Override
  public String validateClientAndAppid(LightweightYCAContext context, String certificates, InetSocketAddress[] addresses, TrustedRouterCallback trustedRouterCallback) throws YCAException
  {
    return shell.validateClientAndAppid(context,certificates,addresses,trustedRouterCallback);
  }

  @Override
  public InetAddress getAddr(Cert ycert)
  {
    return shell.getAddr(ycert);
  }

  @Override
  public String getCert(CertDatabase db, String appid) throws YCAException
  {
    return shell.getCert(db,appid);
  }

  @Override
  public InetSocketAddress[] getCertAddresses(Cert ycert) throws YCAException
  {
    return shell.getCertAddresses(ycert);
  }

  @Override
  public Date getCertExpiry(Cert ycert)
  {
    return shell.getCertExpiry(ycert);
  }

  @Override
  public String getCertOnce(String appid) throws YCAException
  {
    return shell.getCertOnce(appid);
  }

  @Override
  public String getCertPeerAppId(Cert ycert)
  {
    return shell.getCertPeerAppId(ycert);
  }

  @Override
  public String getCertUserid(Cert ycert) throws YCAException
  {
    return shell.getCertUserid(ycert);
  }

  @Override
  public String getClientAppId(Cert ycert, TrustedRouterCallback trustedRouterCallback)
  {
    return shell.getClientAppId(ycert,trustedRouterCallback);
  }

  @Override
  public String getOriginatorAppId(Cert ycert)
  {
    return shell.getOriginatorAppId(ycert);
  }

  @Override
  public String getAppidList(CertDatabase db)
  {
    return shell.getAppidList(db);
  }
  
  public static InetSocketAddress[] convertInetAddress(InetAddress[] inetAddresses)
  {
    // A null array passes through as null, while an empty array yields an empty array.
    if(inetAddresses==null)
    {
      return null;
    }
    InetSocketAddress[] ret = new InetSocketAddress[inetAddresses.length];
    int i=0;
    for( InetAddress inet : inetAddresses )
    {
      ret[i++] = new InetSocketAddress(inet, 0);
    }
    return ret;
  }
  
  public static InetAddress[] convertInetSocketAddress(InetSocketAddress[] sockAddresses)
  {
    if(sockAddresses==null)
    {
      // A null array passes through as null rather than becoming an empty array.
      return null;
    }
    InetAddress[] ret = new InetAddress[sockAddresses.length];
    int i = 0;
    for( InetSocketAddress sa : sockAddresses )
    {
      ret[i++]=sa.getAddress();
    }
    return ret;
  }
}
