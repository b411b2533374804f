package com.yahoo.syrenia.yca;

/**
 * A static-only facade over the library's YCA calls.
 */
public class YCA {
    /**
     * The private constructor keeps this class from being instantiated.
     */
    private YCA() {}

    /** Obtain a cert from the YCA library. WARNING: The library will make exactly one request
     * to the YCA server. Once returned, the YCA library makes no attempt to cache the certificate for you.
     * @param appid an application ID
     * @return a certificate string
     * @exception YCAException if something goes wrong
     */
    public static String getCertOnce(String appid) throws YCAException {
        // Exactly one server request is made, and the result is not cached, so callers must keep
        // the returned cert themselves.
        try {
            return syrenia.security.yca.YCA.getCertOnce(appid);
        } catch (syrenia.security.yca.YCAException exception) {
            throw new YCAException(exception.getMessage(), exception);
        }
    }

    /** Append a cert to the YCA library. To be used when you receive a cert, not when you
     * ask for it. The implementation should add the cert but not replace an existing cert.
     * Because of subtleties like parallelism, you really want to call getCertOnce() even if
     * you receive a cert.
     *
     * @param receivedCert an SSL cert from your own database
     * @param appid an application ID of the SSL cert
     * @return the certificate string
     * @exception YCAException if something goes wrong
     */
    public static String appendCertOnce(String receivedCert, String appid) throws YCAException {
        // Failures are translated with the original exception kept as the cause.
        try {
            return syrenia.security.yca.YCA.appendCertOnce(receivedCert, appid);
        } catch (syrenia.security.yca.YCAException exception) {
            throw new YCAException(exception.getMessage(), exception);
        }
    }
}
