/*
 * Thrown by Context.isTrustedIp when an address is on the untrusted list; constructors forward
 * message and cause to YCAException.
 */
package syrenia.security.yca;

public class YCAInvalidAddressException extends YCAException {
  private static final long serialVersionUID = 1L;

  public YCAInvalidAddressException() {
    super();
  }

  public YCAInvalidAddressException(String message) {
    super(message);
  }

  public YCAInvalidAddressException(Throwable cause) {
    super(cause);
  }

  public YCAInvalidAddressException(String message, Throwable cause) {
    super(message, cause);
  }
}
