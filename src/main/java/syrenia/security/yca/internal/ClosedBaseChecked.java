/*
 * Adds an option to make isClosed throw IllegalStateException once the object is closed, so any
 * later use or repeated close fails loudly instead of returning quietly.
 */
package syrenia.security.yca.internal;

/** ClosedBase that throws an exception when the object has been closed.
 * 
 */
public abstract class ClosedBaseChecked extends ClosedBase
{
  /** If true, generate an exception on error */
  private final boolean throwOnError;

  /** Construct a closed base object, throwing exceptions on error
   * 
   */
  public ClosedBaseChecked()
  {
    throwOnError = true;
  }
  
  /** Construct the object
   * @param throwOnError Whether to throw an error when the object is closed
   */
  public ClosedBaseChecked( boolean throwOnError )
  {
    // The object starts open here, since only the two-argument constructor passes a closed state
    // on.
    this.throwOnError=throwOnError;
  }
  
  /** Initialize values
   * @param throwOnError Whether an error should be thrown when the object has been closed
   * @param closed Whether the object is currently closed
   */
  public ClosedBaseChecked( boolean closed, boolean throwOnError )
  {
    super(closed);
    this.throwOnError=throwOnError;
  }
  
  /** Whether the object is closed
   * @see ClosedBase#isClosed()
   * @return true if the object is closed, false if the object is not closed
   * @throws IllegalStateException Throws exception if the throwOnError is set and the object is closed
   */
  @Override
  public synchronized boolean isClosed() throws IllegalStateException
  {
    // Throws only when both flags are set, with the class's canonical name as the message; with
    // throwOnError false it behaves like the base class.
    if (closed && throwOnError)
    {
      throw new IllegalStateException(this.getClass().getCanonicalName());
    }
    
    // Whether we throw exception or not, closed flag is correct
    return closed;
  }
  
}
