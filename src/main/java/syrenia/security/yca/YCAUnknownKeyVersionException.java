/*
 * Marks a failure caused by a key version that is not known, and adds no state of its own. Its
 * four constructors pass message and cause straight through to YCAException, so callers can catch
 * this case apart from other YCA failures.
 */
package syrenia.security.yca;

/** Exception when the key version is not known.  Newer keys need to be loaded.
 */
public class YCAUnknownKeyVersionException extends YCAException
{
  private static final long serialVersionUID = 1L;

  /** Construct an exception. */
  public YCAUnknownKeyVersionException()
  {
    super();
  }

  /**
   * Construct an exception with a message.
   *
   * @param message The exception's message
   */
  public YCAUnknownKeyVersionException(String message)
  {
    super(message);
  }

  /**
   * Construct an exception with an underlying cause.
   *
   * @param cause The underlying cause
   */
  public YCAUnknownKeyVersionException(Throwable cause)
  {
    super(cause);
  }

  /**
   * Construct an exception with a message and cause
   *
   * @param message The exception's message
   * @param cause The underlying cause
   */
  public YCAUnknownKeyVersionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
