/*
 * Gives resources a closed flag and a close that runs only once: close asks isClosed, and if the
 * object is still open it calls the subclass's release and stores its result as the new flag. All
 * state changes go through synchronized methods, and the flag is volatile so other threads see it
 * promptly.
 */
package syrenia.security.yca.internal;

import java.io.Closeable;

/** Mechanism to track when an object has been closed. Generally,
 * closing an object indicates that the user has released a resource. Using
 * the object after being closed can indicate either a delayed close
 * of the object (a bad thing), or a shortened lifespan of the object (again,
 * this is generally a bad thing).
 *
 * A resource is considered alive until closed.
 *
 */
public abstract class ClosedBase implements Closeable
{
  /** Once we return true from the overridden method, we will not close the object again.
   * This is required to facilitate use of the closed object (when detecting that it has been closed).
   * 
   * Access to this boolean should be surrounded by a synchronized block to allow for proper
   * memory synchronization in receiver/transmitter threads.
   */
  protected volatile boolean closed = false;
    
  protected long origCPtr;
  
  /** Default constructor. The default state of the object is open.
   * 
   */
  public ClosedBase()
  {
  
  }
  
  /** Constructor accepting a value for closed
   * @param closed Whether the object is closed.
   */
  public ClosedBase(boolean closed)
  {
    // Lets a subclass start out closed, in which case close never calls release until setOpen
    // clears the flag.
    this.closed = closed;
  }

  /**
   * Subclasses should override this method and define the
   * release of system resources.
   *
   * @return true if the object is now closed
   */
  protected abstract boolean release();

  /** Check whether the object is closed
   * @return True if the object is closed, false if open
   * @throws IllegalStateException Subclasses may throw if closed
   */
  public synchronized boolean isClosed() throws IllegalStateException
  {
    return closed;
  }

  /** Release resources back to the system. After this point,
   * the object is considered closed. Subclasses should generally not
   * ignore the response from close, as it is possible that data loss
   * may occur.
   */
  @Override
  public synchronized void close()
  {
    // Goes through the overridable isClosed, so a subclass that throws when closed makes a second
    // close throw too.
    if (!isClosed())
    {
      // If release returns false the object stays open, and a later close calls release again.
      closed = release();
    }
  }

  /** Mark this object as open
   *
   */
  protected synchronized void setOpen()
  {
    closed = false;
  }
}
