package com.yahoo.syrenia.yca;

/** An SSL certificate database. You can load certificates. Note that this is not thread-safe.
 *
 * This is a wrapper on {@link syrenia.security.yca.CertDatabase}.
 */
public class CertDatabase {
    /**
     * Every method of this class forwards to this library database and translates its exceptions.
     */
    private final syrenia.security.yca.CertDatabase db;
    
    /** Creates a new certificate database.
     * @throws YCAException if certdb cannot be created
     */
    public CertDatabase() throws YCAException {
		 // Creation can fail in the library, and that failure surfaces here as this package's
		 // YCAException.
		 try {
	         this.db = new syrenia.security.yca.CertDatabase();
		 } catch (syrenia.security.yca.YCAException exception) {
			 throw new YCAException(exception.getMessage(), exception);
		 }
    }
    
    /** Obtain a certificate from the database. 
     * Once returned, the YCA library makes no attempt to cache the certificate.
     * If a certificate for the current specified already exists in the
     * cache, assert that it has not expired (i.e. expires more than 24 hours
     * from now). If so, then return it immediately. Otherwise request a new
     * certificate from the YCA server (again forcing new cert if the old one
     * expired). If we cannot get one from the server, then log the fact and return
     * the old certificate even though it does not meet the 24 hour future expiration
     * time.
     *
     * @param appid  an application ID
     * @return the certificate database uses to obtain the required certificate on
     * behalf of the application
     * @exception YCAException if something goes wrong
     */
    public String getCert(String appid) throws YCAException {
        // Any library failure, including a failed server request, reaches callers only as
        // YCAException with the original as the cause.
        try {
            return this.db.getCert(appid);
        } catch (syrenia.security.yca.YCAException exception) {
            throw new YCAException(exception.getMessage(), exception);
        }
    }
    
    /** Append a certificate to the database. To be used when you receive a cert, not when you
     * ask for it.  The implementation should add the cert but not replace an existing cert.
     * Because of subtleties like parallelism, you really want to call getCert() even if you
     * receive a cert.
     *
     * @param receivedCert an SSL cert from the database
     * @param appid an application ID of the SSL cert
     * @return the certificate string
     * @throws YCAException if something goes wrong
     */
    public String appendCert(String receivedCert, String appid) throws YCAException {
        // The received cert and appid are passed on unchanged, and the add-but-do-not-replace rule
        // is enforced below this class.
        try {
            return this.db.appendCert(receivedCert, appid);
        } catch (syrenia.security.yca.YCAException exception) {
            throw new YCAException(exception.getMessage(), exception);
        }
    }
}
