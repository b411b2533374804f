/*
 * A YCAException subtype for certificate format errors; each constructor passes message and cause
 * to YCAException unchanged.
 */
package syrenia.security.yca;

public class YCACertFormatErrorException extends YCAException {

	private static final long serialVersionUID = 1L;

	public YCACertFormatErrorException() {}

	public YCACertFormatErrorException(String message) {
		super(message);
	}

	public YCACertFormatErrorException(Throwable cause) {
		super(cause);
	}

	public YCACertFormatErrorException(String message, Throwable cause) {
		super(message, cause);
	}

}
