package syrenia.security.yca;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;

import syrenia.security.yca.internal.ClosedBaseChecked;
import syrenia.security.yca.internal.YCACert;

/** Represents a single certificate.
 * {@link Context} functions to check that a certificate is valid.
 * Use {@link CertDatabase} to obtain certificates.
 */
public class Cert extends ClosedBaseChecked {
    /**
     * volatile so that the null written by release is seen by threads that call
     * validateCertificate without holding the lock.
     */
    private volatile YCACert cert;
    /**
     * Kept separately so that toString and getCertString still work after release has cleared
     * cert.
     */
    private final String certString;

    /** Create a cert from the cert string
     */
    public Cert(String cert) throws YCAException {
        // A null string is rejected here, before any YCACert is built.
        if (null == cert) {
            throw new YCAException("Certs cannot be created with a null certString");
        }
        this.cert = new YCACert(cert);
        this.certString = cert;
    }

    /** Create a cert from the YCAcert object
     */
    Cert(YCACert cert) throws YCAException {
        if (null == cert) {
            throw new YCAException("Certs cannot be created from a null cert");
        }
        this.cert = cert;
        // The string form is taken once at construction, because it cannot be read back after
        // release.
        this.certString = cert.dumpCert();
    }
    
    /** Provides the application ID contained in the SSL certificate of the peer proxy (if present).
     * This is the initial application ID in the chain of YCA certificates.
     *
     * @return application ID of the SSL certificate of the peer proxy or null if not present
     */
    public String getPeerAppid() {
        return YCAShell.getShell().getCertPeerAppId(this);
    }

    /** Provides the final application ID that is used to determine which quota pool to use.
     * This is the last application ID in the chain of YCA certificates.
     *
     * @return A String representing the application ID or {@code null}
     * if none is found.
     */
    public String getClientAppid(TrustedRouterCallback callback) {
        return YCAShell.getShell().getClientAppId(this, callback);
    }

    /** Data required for application-specific context. The definition of this
     * field depends on which service is being accessed. This is the second
     * application ID in the chain of YCA certificates.
     *
     * @return A String representing the application ID or {@code null}
     * if none is found.
     */
    public String getOriginatorAppid() {
        return YCAShell.getShell().getOriginatorAppId(this);
    }

    /** Provides the IPv4 address of the device that will use the cert.
     * <b>Note:</b> Only certificates with a V1 version have an associated address.
     *
     * @return the IPv4 address of the device that will use the cert
     * @deprecated replaced by {@link Cert#getAddresses()}
     */
    @Deprecated
    public InetAddress getAddr() {
        return YCAShell.getShell().getAddr(this);
    }

    /**
     * Returns the time the certificate expires.
     *
     * @return date of expiry
     */
    public Date getExpiry() {
    	return YCAShell.getShell().getCertExpiry(this);
    }

    /** Cryptographically check the certificate so that it expires within 24 hours.
     * <b>Note:</b> Certificates are expired if the timestamp is less than 24 hours
     * older than the current time, so cached certificates need to be refreshed.
     *
     * <b>Note:</b> YCA can only verify that certs are expiring 24 hours sooner
     * than expected, but cannot presently verify that they have
     * a long lifetime.
     *
     * @exception YCAExpiredCertException cert has expired
     * @exception YCAException if something goes wrong
     */
    public void checkFresh() throws YCAExpiredCertException, YCAException {
    	YCAShell.getShell().checkFresh(this);
    }

    /**
     * This function does nothing since V1 certificates have been
     * obsoleted. It is only included for backward compatibility.
     * It will throw a YCAException for V2 certificates.
     *
     * @param addr an InetAddress
     * @exception YCAInvalidAddressException cert is invalid for the specific address
     * @exception YCAException if something goes wrong
     * @deprecated replaced by {@link #matchAddresses(InetAddress[])}
     */
    @Deprecated
    public void matchAddr(InetAddress addr) throws YCAInvalidAddressException, YCAException {
    	YCAShell.getShell().certAddrMatch(this, addr);
    }

    @Override
    public synchronized boolean release() {
        // Closes the native handle first and then drops the reference, so the object cannot be
        // reused after release.
        this.cert.close();
        this.cert = null;
        return true;
    }

    /**
     * Gets the user ID of the certificate. If the certificate is version 2, no such field
     * exists.
     *
     * @return user ID of the certificate; may return a {@code null} string.
     */
	public String getUserId() throws YCAException {
    	return YCAShell.getShell().getCertUserid(this);
    }

	/**
     * Check the addresses list of a V2 server cert.
     *
     * @param addresses an array of InetAddress
     * @exception YCAInvalidAddressException the cert is invalid for the specific address
     * @exception YCAException if an error occurred
     */
	public void matchAddresses(InetAddress[] addresses) throws YCAInvalidAddressException, YCAException {
		YCAShell.getShell().certAddressesMatch(this, addresses);
	}

	/**
	 * Gets the network addresses in this certificate.
     *
     * @return the addresses contained in the certificate
	 */
	public InetAddress[] getAddresses() throws YCAException {
		// The shell returns socket addresses, which are converted to plain InetAddress values for
		// callers.
		InetSocketAddress[] addrs = YCAShell.getShell().getCertAddresses(this);
		return YCAShell.convertInetSocketAddress(addrs);
	}
	
	/**
	 * deprecated  replaced by {@link YCAShell#convertInetSocketAddress(InetSocketAddress[])}
	 */
	@Deprecated
	public static InetAddress[] convertInetSocketAddress(InetSocketAddress[] sockAddresses) {
		return YCAShell.convertInetSocketAddress(sockAddresses);
	}
	
	/**
	 * deprecated  replaced by {@link YCAShell#convertInetAddress(InetAddress[])}
	 */
	@Deprecated
	public static InetSocketAddress[] convertInetAddress(InetAddress[] inetAddresses) {
		return YCAShell.convertInetAddress(inetAddresses);
	}
	
	void validateCertificate() throws IllegalStateException {
		// A released cert fails here, whether the reference is gone, the handle is empty, or the
		// handle is closed.
		if (cert == null || cert.getOpaque() == null || cert.isClosed()) {
			throw new IllegalStateException("Certificate has been released");
		}
	}

	/**
	 * Throws IllegalStateException once the cert has been released.
	 */
	public YCACert getCert() {
		validateCertificate();
		return cert;
	}

	@Override
	public String toString() {
		// Works after release, because it uses only certString.
		return "Cert [" + certString + "]";
	}

	public String getCertString() {
		return certString;
	}

	public int getVersion() {
		validateCertificate();
		return cert.version();
	}
}
