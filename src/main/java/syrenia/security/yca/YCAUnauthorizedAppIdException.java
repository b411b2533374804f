/*
 * Signals that a client application id was rejected by authorization, and carries that id so
 * handlers can report it without parsing the message.
 */
package syrenia.security.yca;

/** Exception where an unauthorized application identifier has been passed.
 *  Note that if using SSL/TLS, the server will send an invalid_ca response and
 *  shutdown the connection.
 */
public class YCAUnauthorizedAppIdException extends YCAException
{
  private static final long serialVersionUID = 1L;

  /**
   * Kept apart from the message so getClientAppId returns the id exactly as passed, including
   * null.
   */
  private String            _clientAppId;

  /** Construct the exception object
   *
   * @param clientAppId The unauthorized client application id.
   */
  public YCAUnauthorizedAppIdException(String clientAppId)
  {
    // The message is built by string concatenation, so a null id yields "null is not authorized".
    super(clientAppId + " is not authorized");
    _clientAppId = clientAppId;
  }

  /** Construct the exception object with an underlying cause.
   *
   * @param clientAppId The unauthorized client application id.
   * @param cause The underlying cause of this exception.
   */
  public YCAUnauthorizedAppIdException(String clientAppId, Throwable cause)
  {
    super(clientAppId + " is not authorized", cause);
    _clientAppId = clientAppId;
  }

  /**
   * Get the client application identifier.
   * 
   * @return The unauthorized client application id.
   */
  public String getClientAppId()
  {
    return _clientAppId;
  }
}
