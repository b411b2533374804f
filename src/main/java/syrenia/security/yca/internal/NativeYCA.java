/*
 * Implements YCAServerInterface by forwarding each call to the static native bridge in YCA.
 * Certificates, databases and contexts arrive as wrapper objects. Each method unwraps them through
 * getOpaque, casts the result to the matching pointer type where needed, and passes it on with the
 * plain arguments. Where a method catches YCAException, it attaches its inputs to that same
 * exception and rethrows it, so callers see what was being checked; the inputs are the certificate
 * string or appid and any addresses. Overloads that take InetAddress arrays convert them with
 * YCAShell.convertInetAddress and reuse the InetSocketAddress versions. The class holds no state
 * of its own.
 */
package syrenia.security.yca.internal;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;

import syrenia.security.yca.Cert;
import syrenia.security.yca.CertDatabase;
import syrenia.security.yca.TrustedRouterCallback;
import syrenia.security.yca.YCAException;
import syrenia.security.yca.YCAServerInterface;
import syrenia.security.yca.YCAShell;

/* This class is the outer shell for YCA calls that use the native implementation features */
public class NativeYCA implements YCAServerInterface {
    /**
     * validateDB runs before the try block, so anything it throws leaves the method without the
     * received certificate attached. After that, the database wrapper is unwrapped to its native
     * pointer for the append.
     */
    @Override
	public String appendCert(CertDatabase d, String received_cert, String appid)
	throws YCAException {
	d.validateDB();

	try {
	    return YCA.yca_append_cert(received_cert,
				       (SWIGTYPE_p_yca_cert_db)d.getDb().getOpaque(),
				       appid);
	} catch(YCAException ye) {
	    // The same exception object is rethrown after the input certificate is recorded on it,
	    // which keeps the native error and adds the string that caused it.
	    ye.setCert(received_cert);
	    throw(ye);
	}
    }

    /**
     * This is the same append as appendCert but with no database argument; only the certificate
     * string and the appid reach the native call.
     */
    @Override
	public String appendCertOnce (String received_cert, String appid) throws YCAException
    {
        try
        {
            return YCA.yca_append_cert_once(received_cert, appid);
        }
        catch(YCAException ye)
        {
	    ye.setCert(received_cert);
            throw(ye);
        }
    }

    // TODO: Retire this
    @Deprecated
	@Override
	public int certAddrMatch (Cert ycert, InetAddress addr) throws YCAException
    {
        try
        {
            // Matches the certificate against one address; on failure, both the certificate text
            // and that address are attached to the exception.
            return YCA.yca_cert_addr_match((SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque(), addr);
        }
        catch(YCAException ye)
        {
            ye.setCert(ycert.getCertString());
            ye.setAddress(addr);
            throw(ye);
        }
    }

    /**
     * ctx.getOpaque() is passed with no cast, so it must already yield the context pointer wrapper
     * that the YCA method takes. The certificate opaque needs an explicit cast, which throws
     * ClassCastException for any other type.
     */
    @Override
	public int certSigCheck (LightweightYCAContext ctx, Cert ycert) throws YCAException
    {
        try
        {
            return YCA.yca_cert_sig_check(ctx.getOpaque(), (SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque());
        }
        catch(YCAException ye)
        {
            ye.setCert(ycert.getCertString());
            throw(ye);
        }
    }

    /**
     * Checks the certificate against a list of socket addresses using the context; on failure, the
     * whole address array is attached to the exception.
     */
    @Override
    public int certValidityAddrCheck (LightweightYCAContext ctx, Cert ycert, InetSocketAddress[] addr) throws YCAException
    {
        try
        {
            return YCA.yca_cert_validity_addr_check (ctx.getOpaque(), (SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque(), addr);
        }
        catch(YCAException ye)
        {
            ye.setCert(ycert.getCertString());
            ye.setAddress(addr);
            throw(ye);
        }
    }

    @Override
    public int certValidityAddrCheck (LightweightYCAContext ctx, Cert ycert, InetAddress[] addr) throws YCAException
    {
        // The exception raised by the delegate carries the converted socket addresses, not the
        // original InetAddress values.
        return certValidityAddrCheck(ctx, ycert, YCAShell.convertInetAddress(addr));
    }

    // TODO: Retire this
    @Deprecated
    @Override
	public int certValidityCheck (LightweightYCAContext ctx, Cert ycert, InetAddress addr) throws YCAException
        {
	  try
	  {
	    // Uses the context for a validity check against a single address; on failure, both the
	    // certificate and that address are attached.
	    return YCA.yca_cert_validity_check(ctx.getOpaque(), (SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque(), addr);
	  }
	  catch (YCAException ye)
	  {
              ye.setCert(ycert.getCertString());
              ye.setAddress(addr);
              throw(ye);
	  }
    }

    @Override
    public int certAddressesMatch (Cert ycert, InetAddress[] addr) throws YCAException
    {
        // The conversion runs outside the try, so a failure here is not annotated. The converted
        // array is kept so that the catch attaches exactly what was passed to the delegate.
        InetSocketAddress sockAddresses[] = YCAShell.convertInetAddress(addr);
        try
        {
            return certAddressesMatch(ycert, sockAddresses);
        }
        catch(YCAException ye)
        {
            ye.setCert(ycert.getCertString());
            ye.setAddress(sockAddresses);
            throw(ye);
        }
    }

    @Override
    public int certAddressesMatch (Cert ycert, InetSocketAddress[] addr) throws YCAException
    {
        try
        {
            return YCA.yca_cert_addresses_match((SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque(), addr);
        }
        catch(YCAException ye)
        {
            ye.setCert(ycert.getCertString());
            ye.setAddress(addr);
            throw(ye);
        }
    }

    // TODO: retire this
    @Deprecated
    @Override
	public InetAddress getAddr (Cert ycert)
        {
	  // There is no try block here, so whatever the native call returns or throws passes straight
	  // to the caller.
	  return YCA.yca_cert_get_addr((SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque());
        }

    @Override
	public String getCert (CertDatabase db, String appid) throws YCAException
    {
	try
	{
	    return YCA.yca_get_cert((SWIGTYPE_p_yca_cert_db) db.getDb().getOpaque(), appid);
	}
	catch (YCAException ye)
	{
	    // There is no certificate to record here, so the appid is what gets stored on the
	    // exception through setCert.
	    ye.setCert(appid);
	    throw(ye);
	}
    }

    @Override
	public InetSocketAddress[] getCertAddresses(Cert ycert) throws YCAException
         {
	  try
	  {
	    return YCA.yca_cert_get_addresses((SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque());
	  }
	  catch(YCAException ye)
	  {
	      ye.setCert(ycert.getCertString());
	      throw(ye);
	  }
        }

    @Override
	public Date getCertExpiry (Cert ycert)
         {
	  // The expiry comes back from the native side as a Date, with no exception handling in this
	  // method.
	  return YCA.yca_cert_get_expiry((SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque());
         }

    @Override
	public String getCertOnce(String appid)
	throws YCAException
    {
	try
	{
	    // Needs no database, only the appid; a failure records the appid on the exception, as
	    // getCert does.
	    return YCA.yca_get_cert_once(appid);
	}
	catch(YCAException ye)
	{
	    ye.setCert(appid);
	    throw(ye);
	}
    }

    @Override
	public String getCertUserid (Cert ycert) throws YCAException
    {
        try
        {
            return YCA.yca_cert_get_userid((SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque());
        }
        catch (YCAException ye)
        {
            ye.setCert(ycert.getCertString());
            throw(ye);
        }
    }

    @Override
	public String getClientAppId    (Cert ycert, TrustedRouterCallback callback)
    {
        // The TrustedRouterCallback is handed to the native call unchanged, and this method adds
        // no exception handling.
        return  YCA.yca_cert_get_client_appid((SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque(), callback);
    }

    @Override
	public String getOriginatorAppId (Cert ycert)
        {
          return  YCA.yca_cert_get_originator_appid((SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque());
        }

    @Override
	public String getCertPeerAppId   (Cert ycert)
	{
	  return YCA.yca_cert_get_peer_appid((SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque());
	}

    @Override
	public int checkFresh(Cert ycert)
	throws YCAException
    {
	try
	{
	    // The native freshness result is returned as is; only the YCAException path is annotated
	    // with the certificate text.
	    return YCA.yca_cert_fresh((SWIGTYPE_p_yca_cert_t)ycert.getCert().getOpaque());
	}
	catch (YCAException ye)
	{
	    ye.setCert(ycert.getCertString());
	    throw(ye);
	}
    }

    // TODO: retire this
    @Deprecated
    @Override
	public String validateClientAndAppid (LightweightYCAContext ctx,
				      String received_cert,
				      InetAddress addr,
				      TrustedRouterCallback callback)
    throws YCAException
    {
	try
	{
	    // On failure, both the received certificate string and the single address are attached
	    // before rethrowing.
	    return YCA.yca_validate_and_client_appid(ctx.getOpaque(), received_cert, addr, callback);
	}
	catch (YCAException ye)
	{
	    ye.setCert(received_cert);
	    ye.setAddress(addr);
	    throw(ye);
	}
    }

    @Override
	public String validateClientAndAppid (LightweightYCAContext ctx,
				      String received_cert,
				      InetAddress[] addr,
				      TrustedRouterCallback callback)
    {
	// Converts the addresses and delegates to the socket-address overload. Neither overload
	// catches, so failures reach the caller without the certificate or addresses attached.
	return validateClientAndAppid(ctx, received_cert, YCAShell.convertInetAddress(addr), callback);
    }

    @Override
	public String validateClientAndAppid (LightweightYCAContext ctx, String received_cert, InetSocketAddress[] addr, TrustedRouterCallback callback)
    {
        return YCA.yca_validate_addr_and_client_appid(ctx.getOpaque(), received_cert, addr, callback);
    }

    @Override
	public String getAppidList (CertDatabase db)
    {
      // The database wrapper is unwrapped and cast to the cert-db pointer type, and the native
      // side returns the list as one String.
      return YCA.yca_cert_get_appid_list((SWIGTYPE_p_yca_cert_db) db.getDb().getOpaque());
    }

}
