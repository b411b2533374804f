/*
 * Static bridge between the pointer wrapper types and the native methods in YCAJNI. Each method
 * turns its wrappers into raw long addresses with getCPtr, so a null wrapper becomes 0. Strings,
 * addresses and callbacks pass through unchanged. Results come back as Java values, except in
 * yca_cert_get_previous_cert, which builds a new pointer wrapper. A YCAException thrown by the
 * native side propagates here without being caught or annotated; NativeYCA is where inputs get
 * attached to it.
 */
package syrenia.security.yca.internal;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;

import syrenia.security.yca.TrustedRouterCallback;
import syrenia.security.yca.YCAException;

public class YCA {
  public static String yca_get_cert (SWIGTYPE_p_yca_cert_db db, java.lang.String appid) throws YCAException {
    // A null db wrapper reaches the native side as address 0.
    return YCAJNI.yca_get_cert(SWIGTYPE_p_yca_cert_db.getCPtr(db), appid);
  }

  public static String yca_append_cert (java.lang.String received_cert, SWIGTYPE_p_yca_cert_db db, java.lang.String appid) throws YCAException {
    return YCAJNI.yca_append_cert(received_cert, SWIGTYPE_p_yca_cert_db.getCPtr(db), appid);
  }

  public static String yca_get_cert_once (java.lang.String appid) throws YCAException {
    // No database pointer is involved, only the appid.
    return YCAJNI.yca_get_cert_once(appid);
  }

  public static String yca_append_cert_once (java.lang.String received_cert, java.lang.String appid) throws YCAException {
    return YCAJNI.yca_append_cert_once(received_cert, appid);
  }

  public static String yca_cert_get_peer_appid (SWIGTYPE_p_yca_cert_t ycert) {
    return YCAJNI.yca_cert_get_peer_appid(SWIGTYPE_p_yca_cert_t.getCPtr(ycert));
  }

  public static String yca_cert_get_client_appid (SWIGTYPE_p_yca_cert_t ycert, TrustedRouterCallback trusted_router_callback) {
    // The callback is passed as a Java object, not converted to an address.
    return YCAJNI.yca_cert_get_client_appid(SWIGTYPE_p_yca_cert_t.getCPtr(ycert), trusted_router_callback);
  }

  public static String yca_cert_get_originator_appid (SWIGTYPE_p_yca_cert_t ycert) {
    return YCAJNI.yca_cert_get_originator_appid(SWIGTYPE_p_yca_cert_t.getCPtr(ycert));
  }

  public static InetAddress yca_cert_get_addr (SWIGTYPE_p_yca_cert_t ycert) {
    return YCAJNI.yca_cert_get_addr(SWIGTYPE_p_yca_cert_t.getCPtr(ycert));
  }

  public static SWIGTYPE_p_yca_cert_t yca_cert_get_previous_cert (SWIGTYPE_p_yca_cert_t ycert) {
    // A 0 address means there is no previous certificate and becomes null. Otherwise a new wrapper
    // is made around the returned address, and that wrapper frees nothing.
    long cPtr = YCAJNI.yca_cert_get_previous_cert(SWIGTYPE_p_yca_cert_t.getCPtr(ycert));
    return (cPtr == 0) ? null : new SWIGTYPE_p_yca_cert_t(cPtr, false);
  }

  public static Date yca_cert_get_expiry (SWIGTYPE_p_yca_cert_t ycert) {
    return YCAJNI.yca_cert_get_expiry(SWIGTYPE_p_yca_cert_t.getCPtr(ycert));
  }

  public static int yca_cert_fresh (SWIGTYPE_p_yca_cert_t ycert) throws YCAException {
    return YCAJNI.yca_cert_fresh(SWIGTYPE_p_yca_cert_t.getCPtr(ycert));
  }

  public static int yca_cert_addr_match (SWIGTYPE_p_yca_cert_t ycert, InetAddress addr) throws YCAException {
    return YCAJNI.yca_cert_addr_match(SWIGTYPE_p_yca_cert_t.getCPtr(ycert), addr);
  }

  public static int yca_cert_sig_check (SWIGTYPE_p_yca_ctx_t ctx, SWIGTYPE_p_yca_cert_t ycert) throws YCAException {
    // Sends both a context and a certificate address; either null wrapper goes as 0.
    return YCAJNI.yca_cert_sig_check(SWIGTYPE_p_yca_ctx_t.getCPtr(ctx), SWIGTYPE_p_yca_cert_t.getCPtr(ycert));
  }

  public static int yca_cert_validity_check (SWIGTYPE_p_yca_ctx_t ctx, SWIGTYPE_p_yca_cert_t ycert, InetAddress addr) throws YCAException {
    return YCAJNI.yca_cert_validity_check(SWIGTYPE_p_yca_ctx_t.getCPtr(ctx), SWIGTYPE_p_yca_cert_t.getCPtr(ycert), addr);
  }

  public static String yca_validate_and_client_appid (SWIGTYPE_p_yca_ctx_t ctx, java.lang.String certificates, InetAddress addr, TrustedRouterCallback trusted_router_callback) throws YCAException {
    // certificates is the raw received string, and validation and appid extraction happen in one
    // native call.
    return YCAJNI.yca_validate_and_client_appid(SWIGTYPE_p_yca_ctx_t.getCPtr(ctx), certificates, addr, trusted_router_callback);
  }

  public static java.lang.String yca_cert_get_userid(SWIGTYPE_p_yca_cert_t cert) throws YCAException {
      return YCAJNI.yca_cert_get_userid(SWIGTYPE_p_yca_cert_t.getCPtr(cert));
  }

    public static InetSocketAddress[] yca_cert_get_addresses(SWIGTYPE_p_yca_cert_t cert) throws YCAException {
    return YCAJNI.yca_cert_get_addresses(SWIGTYPE_p_yca_cert_t.getCPtr(cert));
  }

    public static int yca_cert_addresses_match(SWIGTYPE_p_yca_cert_t cert, InetSocketAddress[] addr) throws YCAException {
    return YCAJNI.yca_cert_addresses_match(SWIGTYPE_p_yca_cert_t.getCPtr(cert), addr);
  }

    public static int yca_cert_validity_addr_check(SWIGTYPE_p_yca_ctx_t ctx, SWIGTYPE_p_yca_cert_t cert, InetSocketAddress[] addr) throws YCAException {
    return YCAJNI.yca_cert_validity_addr_check(SWIGTYPE_p_yca_ctx_t.getCPtr(ctx), SWIGTYPE_p_yca_cert_t.getCPtr(cert), addr);
  }

    public static InetSocketAddress[] testaddrinfo(InetSocketAddress[] addr)
    {
	// Sends an address array through native code and returns the array that comes back, with no
	// pointers involved.
	return YCAJNI.testaddrinfo(addr);
    }

    public static String yca_validate_addr_and_client_appid (SWIGTYPE_p_yca_ctx_t ctx, java.lang.String certificates, InetSocketAddress[] addr, TrustedRouterCallback trusted_router_callback)
    {
      // Unlike the single-InetAddress variant, this one declares no YCAException.
      return YCAJNI.yca_validate_addr_and_client_appid(SWIGTYPE_p_yca_ctx_t.getCPtr(ctx), certificates, addr, trusted_router_callback);
    }

      public static java.lang.String yca_cert_get_appid_list(SWIGTYPE_p_yca_cert_db db)
      {
	return YCAJNI.yca_cert_get_appid_list(SWIGTYPE_p_yca_cert_db.getCPtr(db));
      }
}
