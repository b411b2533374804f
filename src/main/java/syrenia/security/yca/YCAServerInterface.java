package syrenia.security.yca;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;

import syrenia.security.yca.internal.LightweightYCAContext;

/**
 * Native YCA operations that Context and YCA call through YCAShell.getShell().
 */
public interface YCAServerInterface {

  /**
   * Get a new certificate for a specific appid
   *
   * @param appId
   * @return
   * @throws YCAException
   */
  public String getCertOnce(String appId) throws YCAException;

  /**
   * Get a new certificate for a specific appid
   *
   * @param db
   * @param appId
   * @return
   * @throws YCAException
   */
  public String getCert(CertDatabase db, String appId) throws YCAException;

  /**
   * Append a new certificate associated with the given appid to an
   * existing certificate
   *
   * @param cert
   * @param appId
   * @return
   * @throws YCAException
   */
  public String appendCertOnce(String cert, String appId) throws YCAException;

  /**
   * Append a new certificate associated with the given appid to an
   * existing certificate
   *
   * @param db
   * @param cert
   * @param appId
   * @return
   * @throws YCAException
   */
  public String appendCert(CertDatabase db, String cert, String appId) throws YCAException;

  /**
   * Returns the app id of the peer that holds the cert.
   */
  public String getCertPeerAppId(Cert cert);

  /**
   * The callback marks trusted routers so that the client app id can be chosen past them.
   */
  public String getClientAppId(Cert cert, TrustedRouterCallback callback);

  /**
   * Returns the app id that started the cert chain.
   */
  public String getOriginatorAppId(Cert cert);

  public InetAddress getAddr(Cert cert);

  public Date getCertExpiry(Cert cert);

  /**
   * The int result comes from the native check; failures are reported as YCAException.
   */
  public int checkFresh(Cert cert) throws YCAException;

  /**
   * Compares the cert's cached address with addr.
   */
  public int certAddrMatch(Cert cert, InetAddress addr) throws YCAException;

  /**
   * Checks the signature only; it does not check the signer's authorization.
   */
  public int certSigCheck(LightweightYCAContext context, Cert cert) throws YCAException;

  /**
   * Check the validity of the cert and ensure the cached IP for the cert
   * matches that of the sender
   *
   * @param context
   * @param cert
   * @param addr
   * @throws YCAException
   */
  public int certValidityCheck(LightweightYCAContext context, Cert cert, InetAddress addr) throws YCAException;

  /**
   * @param context
   * @param certificates List of certificates to be processed
   * @param address The ipAddress associated with the certificates
   * @param callback Router callback to determine the acceptability of the certificate
   * @return Appid of the client
   * @throws YCAException
   * @deprecated
   */
  @Deprecated
  public String validateClientAndAppid(LightweightYCAContext context, String certificates, InetAddress address,
      TrustedRouterCallback callback) throws YCAException;

  /**
   * Basic validation of the certificate list
   *
   * @param context
   * @param certificates List of certificates to be processed
   * @param addresses List of the ip addresses associated with the certificate
   * @param callback Router callback to determine the acceptability of the certificate
   * @return Appid of the client
   * @throws YCAException
   */
  public String validateClientAndAppid(LightweightYCAContext context, String certificates, InetAddress[] addresses,
      TrustedRouterCallback callback) throws YCAException;

  /**
   * Basic validation of the certificate list
   *
   * @param context
   * @param certificates List of certificates to be processed
   * @param addresses List of the ip addresses associated with the certificate
   * @param callback Router callback to determine the acceptability of the certificate
   * @return Appid of the client
   * @throws YCAException
   */
  public String validateClientAndAppid(LightweightYCAContext context, String certificates,
      InetSocketAddress[] addresses, TrustedRouterCallback callback) throws YCAException;

  /**
   * Used by Context for user id allow and deny checks; it may return null, which those checks
   * treat separately.
   */
  public String getCertUserid(Cert cert) throws YCAException;

  /**
   * Return the addresses held by the cert
   * @param cert
   * @throws YCAException
   */
  public InetSocketAddress[] getCertAddresses(Cert cert) throws YCAException;

  /**
   * @param cert
   * @param addresses
   * @return number of addresses matched
   * @throws YCAException
   */
  public int certAddressesMatch(Cert cert, InetAddress[] addresses) throws YCAException;

  /**
   * @param cert
   * @param addresses
   * @return number of addresses matched
   * @throws YCAException
   */
  public int certAddressesMatch(Cert cert, InetSocketAddress[] addresses) throws YCAException;

  /**
   * Check the validity of the cert and ensure the cached IPs for the cert
   * match those of the sender
   *
   * @param context
   * @param cert
   * @param addresses
   * @throws YCAException
   */
  public int certValidityAddrCheck(LightweightYCAContext context, Cert cert, InetSocketAddress[] addresses)
      throws YCAException;

  /**
   * Check the validity of the cert and ensure the cached IPs for the cert
   * match those of the sender
   *
   * @param context
   * @param cert
   * @param addr
   * @throws YCAException
   */
  public int certValidityAddrCheck(LightweightYCAContext context, Cert cert, InetAddress[] addr) throws YCAException;

  /**
   * @param db
   * @return list of appids in the db
   */
  public String getAppidList(CertDatabase db);

}
