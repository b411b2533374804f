/*
 * A YCAException subtype named in Context.checkSig for a bad certificate signature; constructors
 * forward message and cause unchanged.
 */
package syrenia.security.yca;

public class YCAInvalidSignatureException extends YCAException {

  private static final long serialVersionUID = 1L;

  public YCAInvalidSignatureException() {}

  public YCAInvalidSignatureException(String message) {
    super(message);
  }

  public YCAInvalidSignatureException(Throwable cause) {
    super(cause);
  }

  public YCAInvalidSignatureException(String message, Throwable cause) {
    super(message, cause);
  }

}
