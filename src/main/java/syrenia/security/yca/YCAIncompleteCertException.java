/*
 * A YCAException subtype for an incomplete certificate, declared by Context.checkSig; each
 * constructor forwards to YCAException.
 */
package syrenia.security.yca;

public class YCAIncompleteCertException extends YCAException {

  private static final long serialVersionUID = 1L;

  public YCAIncompleteCertException() {}

  public YCAIncompleteCertException(String message) {
    super(message);
  }

  public YCAIncompleteCertException(Throwable cause) {
    super(cause);
  }

  public YCAIncompleteCertException(String message, Throwable cause) {
    super(message, cause);
  }

}
