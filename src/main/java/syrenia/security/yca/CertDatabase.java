package syrenia.security.yca;

import syrenia.security.yca.internal.ClosedBaseChecked;
import syrenia.security.yca.internal.YCACertDB;

/** An SSL certificate database. You can load certificates. Note that this is not thread-safe.
 *
 */
public class CertDatabase extends ClosedBaseChecked {
	/**
	 * This is a single static database shared by every instance, so closing one instance does not
	 * close it for the others.
	 */
	private static final InternalCertDatabaseWrapper internaldb;
    /**
     * Resolved once when the class loads and used by every instance.
     */
    private static final YCAServerInterface shell = YCAShell.getShell();
    
    static {
		try {
			// A failure here is rethrown unchecked, so loading the class fails outright.
			internaldb = new InternalCertDatabaseWrapper();
		} catch (YCAException e) {
			// A static initializer cannot throw a checked exception, so YCAException is wrapped in
			// a RuntimeException.
			throw new RuntimeException(e);
		}
	}

    /** Creates a new certificate database.
     */
    public CertDatabase() throws YCAException {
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
		// The call passes this instance, so the shell can reach the shared database through getDb.
		return shell.getCert(this, appid);
	}

    /** Append a certificate to the database. To be used when you receive a cert, not when you
     * ask for it. The implementation should add the cert but not replace an existing cert.
     * Because of subtleties like parallelism, you really want to call getCert() even if you
     * receive a cert.
     *
     * @param receivedCert an SSL cert from the database
     * @param appid an application ID of the SSL cert
     * @return the certificate string
     * @throws YCAException if something goes wrong
     */
    public String appendCert(String receivedCert, String appid) throws YCAException {
		return shell.appendCert(this, receivedCert, appid);
	}
	
	public String getAppidList() {
		return shell.getAppidList(this);
	}
	
	/**
	 * The shared database is checked before this instance is closed, and the shared database
	 * itself stays open.
	 */
	public void closeDB() {
		internaldb.validateDB();
		this.close();
	}

	@Override
	protected synchronized boolean release() {
		return true;
	}


	public synchronized void validateDB() {
		// The result is discarded, but isClosed throws IllegalStateException for a closed instance.
		this.isClosed();
		internaldb.validateDB();
	}
	
	/**
	 * Every access checks the shared database first, so a database in a bad state fails here
	 * rather than later.
	 */
	public synchronized YCACertDB getDb() {
		validateDB();
		return internaldb.getDb();
	}
}
