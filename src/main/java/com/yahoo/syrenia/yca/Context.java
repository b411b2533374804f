package com.yahoo.syrenia.yca;

import java.net.InetAddress;

/** Validate certificates */
public class Context {
    /**
     * Built once in the constructor with any appid allowed, so no check in this class restricts
     * which appids are accepted.
     */
    private final syrenia.security.yca.Context context;
    
    /** Creates a new validation context which accepts any appid.
     * The caller is responsible for furnishing their own {@link TrustedRouterCallback}
     * if they wish to handle ERTs.
     * @throws YCAException if the context cannot be created
     */
    public Context() throws YCAException {
         // allowAnyAppId(true) must be set before complete(), since complete() produces the
         // context actually used for every check.
         try {
             this.context = new syrenia.security.yca.Context().allowAnyAppId(true).complete();
         } catch (syrenia.security.yca.YCAException exception) {
             throw new YCAException(exception.getMessage(), exception);
         }
    }
    
    /** Cryptographically check the signature on the certificate.
     *
     * @param cert a {@link Cert}
     * @exception YCAInvalidSignatureException invalid signature
     * @exception YCAIncompleteCertException incomplete cert
     * @exception YCACertFormatErrorException cert format error
     * @exception YCAUnsupportedVersionException unsupported version
     * @exception YCAException if something goes wrong
     */
    public void checkSig(Cert cert) throws YCAInvalidSignatureException, YCAIncompleteCertException, YCACertFormatErrorException, YCAUnsupportedVersionException, YCAException {
        // Only the library object inside the Cert is checked, which is why Cert exposes getCert to
        // this package.
        try {
            this.context.checkSig(cert.getCert());
        } catch (syrenia.security.yca.YCAInvalidSignatureException exception) {
            throw new YCAInvalidSignatureException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAIncompleteCertException exception) {
            throw new YCAIncompleteCertException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCACertFormatErrorException exception) {
            throw new YCACertFormatErrorException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAUnsupportedVersionException exception) {
            throw new YCAUnsupportedVersionException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAException exception) {
            throw new YCAException(exception.getMessage(), exception);
        }
    }

    /** Check that the certificate has not expired (its timestamp is less than
     * 24 hours) and that the address matches.
     *
     * @param cert a {@link Cert}
     * @param addr network-order IPv4 address
     * @exception YCAExpiredCertException expired certificate
     * @exception YCAInvalidAddressException invalid certificate
     * @exception YCAInvalidSignatureException invalid signature
     * @exception YCAIncompleteCertException incomplete certificate
     * @exception YCACertFormatErrorException certificate with format error
     * @exception YCAUnsupportedVersionException unsupported version
     * @exception YCAException if check fails
     */
    public void checkValidity(Cert cert, InetAddress addr) throws YCAExpiredCertException, YCAInvalidAddressException, YCAInvalidSignatureException, YCAIncompleteCertException, YCACertFormatErrorException, YCAUnsupportedVersionException, YCAException {
        // The address is forwarded unchanged, and how a null address is treated is decided by the
        // library, not by this class.
        // This one call can fail for expiry, address, signature, completeness, format or
        // version, so callers can tell those failures apart.
        translated(() -> {
            this.context.checkValidity(cert.getCert(), addr);
            return null;
        });
    }
    
    /** Verify that a set of certificates is valid and return the client appid based on those
     * certificates. This includes verification of the validity of the individual
     * certificates as well as verification of certificate chaining.
     *
     * A valid cert chain consists of one of the following:
     * <ul>
     * <li> For one-cert deployments, one v2 cert</li>
     * <li> For two-cert deployments, one SSL cert followed by one v2 cert</li>
     * <li> For three-cert deployments, one SSL cert followed by one RepCert
     * followed by one v2 cert. Note that in this case, the IP address of the request
     * must match the IP address in the RepCert.</li>
     * </ul>
     *
     * @param certificates cert bundle; these certificates must adhere to the V2 format
     * @param addr network-order IPv4 address from which this cert bundle 
     * is supposed to be sent; if this argument is {@code null}, the address is not checked; 
     * setting this to something invalid will cause the validation to fail; 
     * a certchain containing a RepCert must also pass in a non-null InetAddress
     * @param callback interface used if certificates include ERTs
     * @return a client appid
     * @throws YCAException if something goes wrong
     */
    public String validateAndClientAppid(String certificates, InetAddress addr, TrustedRouterCallback callback) throws YCAException {
        // A null addr skips the address check, but a chain that contains a RepCert needs a
        // non-null address to pass.
        return translated(() -> this.context.validateAndClientAppid(certificates, addr, callback));
    }

    /** A call into the library, for {@link #translated}. */
    private interface LibraryCall<T> {
        T call() throws syrenia.security.yca.YCAException;
    }

    /** Runs the call and rethrows each library failure as this package's exception of the same kind. */
    private static <T> T translated(LibraryCall<T> libraryCall) throws YCAException {
        try {
            return libraryCall.call();
        } catch (syrenia.security.yca.YCAExpiredCertException exception) {
            throw new YCAExpiredCertException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAInvalidAddressException exception) {
            throw new YCAInvalidAddressException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAInvalidSignatureException exception) {
            throw new YCAInvalidSignatureException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAIncompleteCertException exception) {
            throw new YCAIncompleteCertException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCACertFormatErrorException exception) {
            throw new YCACertFormatErrorException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAUnsupportedVersionException exception) {
            throw new YCAUnsupportedVersionException(exception.getMessage(), exception);
        } catch (syrenia.security.yca.YCAException exception) {
            throw new YCAException(exception.getMessage(), exception);
        }
    }

}
