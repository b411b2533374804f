/*
 * Marks a failure caused by a version that is not supported, and adds no fields of its own. Each
 * constructor forwards its message and cause unchanged to YCAException, letting callers catch this
 * case by type.
 */
package syrenia.security.yca;

/** Exception where the version is unsupported.
 */
public class YCAUnsupportedVersionException extends YCAException
{
  private static final long serialVersionUID = 1L;

  /** Construct the exception. */
  public YCAUnsupportedVersionException()
  {
    super();
  }

  /**
   * Construct an exception with a message.
   *
   * @param message The exception's message
   */
  public YCAUnsupportedVersionException(String message)
  {
    super(message);
  }

  /**
   * Construct an exception with an underlying cause.
   *
   * @param cause The underlying cause
   */
  public YCAUnsupportedVersionException(Throwable cause)
  {
    super(cause);
  }

  /**
   * Construct an exception with a message and cause
   *
   * @param message The exception's message
   * @param cause The underlying cause
   */
  public YCAUnsupportedVersionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
