package syrenia.security.yca;

/**
 * Static helpers that send each call to the shared shell.
 */
public class YCA {
	
	private YCA() {}
	
	/**Gets a certificate for a given appid
	 * @param appid
	 * @return
	 * @throws YCAException
	 */
	public static String getCertOnce(String appid) throws YCAException {
		return YCAShell.getShell().getCertOnce(appid);
	}
	
	/**Appends a certificate for a given appid to a received certificate
	 * @param receivedCert
	 * @param appid
	 * @return
	 * @throws YCAException
	 */
	public static String appendCertOnce(String receivedCert, String appid) throws YCAException {
		return YCAShell.getShell().appendCertOnce(receivedCert, appid);
	}
}
