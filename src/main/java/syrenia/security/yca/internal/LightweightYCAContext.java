/*
 * Wraps a YCAContext created at construction and hands out its opaque handle only while both
 * objects are open. Closing releases the inner context once and drops it.
 */
package syrenia.security.yca.internal;

import syrenia.security.yca.YCAException;

/** Sub-context that provides a pointer to the base context.
 *
 */
public class LightweightYCAContext extends ClosedBaseChecked
{

  private volatile YCAContext context = new YCAContext();

  public LightweightYCAContext() throws YCAException
  {
    super();
  }
  
  @Override
  public synchronized boolean release()
  {
	  validateContext();
    context.close();
    context = null;
    return true;
  }
  
  void validateContext()
  {
	  // A null context, a null handle or either object being closed throws IllegalStateException.
	  if ((context != null && context.getOpaque() != null) && ! isClosed() && ! context.isClosed())
	  {
		  // Working context
		  return;
	  }
	  else
	  {
	    throw new IllegalStateException( "Context has been released" );
	  }
  }

  synchronized SWIGTYPE_p_yca_ctx_t getOpaque()
  {
	  validateContext();
	  return (SWIGTYPE_p_yca_ctx_t) context.getOpaque();
  }
}
