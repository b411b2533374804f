/*
 * A YCAException subtype for an expired certificate; its constructors forward message and cause to
 * YCAException unchanged.
 */
package syrenia.security.yca;

public class YCAExpiredCertException extends YCAException {

	private static final long serialVersionUID = 1L;

	public YCAExpiredCertException() {}

	public YCAExpiredCertException(String message) {
		super(message);
	}

	public YCAExpiredCertException(Throwable cause) {
		super(cause);
	}

	public YCAExpiredCertException(String message, Throwable cause) {
		super(message, cause);
	}
}
