package com.yahoo.syrenia.yca;

import java.net.InetAddress;
import java.util.Date;

/** Represents a single certificate.
 * {@link Context} contains functions to check that a certificate is valid.
 * Use {@link CertDatabase} to obtain certificates.
 */
public class Cert {
    /**
     * The wrapped certificate is fixed at construction, and every public method of this class
     * delegates to it.
     */
    private final syrenia.security.yca.Cert cert;

    /**
     * The library's exceptions are rethrown as this package's exceptions of the same kind, so
     * callers never handle library exception types.
     */
    public Cert(String cert) throws YCAException {
        try {
            this.cert = new syrenia.security.yca.Cert(cert);
        } catch (syrenia.security.yca.YCACertFormatErrorException exception) {
            throw new YCACertFormatErrorException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAException exception) {
            // The original exception is kept as the cause so its stack trace survives the
            // translation.
            throw new YCAException(exception.getMessage(), exception);
        }
    }
    
    /** Provides the application ID contained in the SSL certificate of the peer proxy (if present).
     * This is the initial application ID in the chain of YCA certificates.
     *
     * @return application ID of the SSL certificate of the peer proxy or null if not present
     */
    public String getPeerAppid() {
        // Returns whatever the wrapped certificate returns, including null.
        return this.cert.getPeerAppid();
    }

    /** Provides the final application ID that is used to determine which quota pool to use.
     * This is the last application ID in the chain of YCA certificates.
     *
     * @return A String representing the application ID or {@code null}
     * if none is found.
     */
    public String getClientAppid(TrustedRouterCallback callback) {
        // The callback is passed through unchanged, and the wrapped certificate decides which
        // appids it consults it for.
        return this.cert.getClientAppid(callback);
    }

    /** Data required for application-specific context. The definition of this
     * field depends on which service is being accessed. This is the second
     * application ID in the chain of YCA certificates.
     *
     * @return A String representing the application ID or {@code null}
     * if none is found.
     */
    public String getOriginatorAppid() {
        return this.cert.getOriginatorAppid();
    }

    /** Provides the IPv4 address of the device that will use the cert.
     * <b>Note:</b> Only certificates with a V1 version have an associated address.
     *
     * @return the IPv4 address of the device that will use the cert
     */
    public InetAddress getAddr() {
        return this.cert.getAddr();
    }

    /**
     * Returns the time the certificate expires.
     *
     * @return date of expiry
     */
    public Date getExpiry() {
    	return this.cert.getExpiry();
    }

    /** Cryptographically check the certificate so that it expires within 24 hours.
     * Note that certs are expired if its timestamp is less than 24 hours
     * from the current time, so cached certs need to be refreshed.
     *
     * @note YCA can only verify that certs are expiring 24 hours sooner
     * than expected, but cannot presently verify that they have
     * a long lifetime.
     *
     * @exception YCAExpiredCertException cert has expired
     * @exception YCAException if something goes wrong
     */
    public void checkFresh() throws YCAExpiredCertException, YCAException {
        // The subclass must be caught before its parent, because a YCAExpiredCertException is also
        // a YCAException and the later clause would otherwise swallow it.
        try {
            this.cert.checkFresh();
        } catch (syrenia.security.yca.YCAExpiredCertException exception) {
            throw new YCAExpiredCertException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAException exception) {
            throw new YCAException(exception.getMessage(), exception);
        }
    }

    /**
     * This function does nothing since V1 certificates have been
     * obsoleted. It is only included for backward compatibility.
     * It will throw a YCAException for V2 certificates.
     *
     * @param addr an InetAddress
     * @exception YCAInvalidAddressException cert is invalid for the specific address
     * @exception YCAException if something goes wrong
     */
    public void matchAddr(InetAddress addr) throws YCAInvalidAddressException, YCAException {
        // Catch order mirrors checkFresh: the specific address exception first, then the general
        // one.
        try {
            this.cert.matchAddr(addr);
        } catch (syrenia.security.yca.YCAInvalidAddressException exception) {
            throw new YCAInvalidAddressException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAException exception) {
            throw new YCAException(exception.getMessage(), exception);
        }
    }

    /**
     * Package-private, so Context can hand the library object to its own checks without exposing
     * it to callers.
     */
    syrenia.security.yca.Cert getCert() {
        return cert;
    }
}
