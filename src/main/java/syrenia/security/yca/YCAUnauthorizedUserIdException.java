/*
 * Signals that a certificate's user id was authenticated but then rejected by authorization. Both
 * the user id and the certificate's application id are kept in final fields and exposed through
 * getters, while the message names only the user id.
 */
package syrenia.security.yca;

/**
 * Exception where an unauthorized user identifier has been passed. Note that if
 * using SSL/TLS, the server will send an invalid_ca response and shutdown the
 * connection.
 */
public class YCAUnauthorizedUserIdException extends YCAException
{
  private static final long serialVersionUID = 1L;
  /**
   * Final and set by both constructors, so these values never change after construction.
   */
  private final String _userId;
  private final String _clientAppId;

  /**
   * Construct an exception object.
   * 
   * @param appId The application Id of the certificate.  Knowing the
   * application of the certificate holder is useful in determining why
   * the userId did not work, as use cases of different applications
   * will have different authorization requirements. 
   * @param userid The unauthorized userid.
   */
  public YCAUnauthorizedUserIdException(String appId, String userid)
  {
    // Only userid appears in the message, e.g. userid "u123" gives "u123 is not authorized"; appId
    // is reachable only through getClientAppId.
    super(userid + " is not authorized");
    _userId = userid;
    _clientAppId = appId;
  }

  /**
   * Construct an exception object with an underlying cause.
   * 
   * @param appId The application Id of the certificate.  Knowing the 
   * application of the certificate holder is useful in determining why 
   * the userid did not work; different applications have different purposes 
   * and hence, may require different
   * authorization rules.
   * 
   * @param userid The unauthorized userid.
   * @param cause The underlying cause of this exception.
   */
  public YCAUnauthorizedUserIdException(String appId, String userid, Throwable cause)
  {
    // Same message shape as the two-argument constructor, with the cause passed on to YCAException
    // for chaining.
    super(userid + " is not authorized", cause);
    _userId = userid;
    _clientAppId = appId;
  }

  /**  Return the userid that was authenticated but not authorized
   * 
   * @return "userid" from certificate 
   */
  public String getUserId()
  {
    return _userId;
  }
  
  /** 
   * Return the application associated with this YCA certificate that was authenticated.
   * An ID is generally a team (or organizational) name or a unique machine alias
   * 
   * @return application ID from certificate
   */
  public String getClientAppId() { return _clientAppId; }
}
