/*
 * Owns or borrows one native context through its address, with a Deallocator registered with the
 * Cleaner as the fallback that frees it after the wrapper becomes unreachable. The no-argument
 * constructor creates the context natively and owns it. release frees it when owned, clears the
 * pointer and disarms the Deallocator. get_opaque exposes the inner context pointer for the native
 * validation calls.
 */
package syrenia.security.yca.internal;

import java.lang.ref.Cleaner;

import syrenia.security.yca.YCAException;

public class YCAContext extends ClosedBaseChecked {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  protected final Deallocator deallocator;
  protected final Cleaner.Cleanable cleaner;

  public YCAContext(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
    origCPtr = cPtr;
    // The Deallocator captures only values and a static destructor, so registering it never keeps
    // this wrapper alive.
    deallocator = new Deallocator(swigCPtr, swigCMemOwn, destructor);
    cleaner = Deallocator.CLEANER.register(this, deallocator);
  }

  static long getCPtr(YCAContext obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  public String toString() {
    return "YCAContext [swigCPtr=" + swigCPtr + ", swigCMemOwn=" + swigCMemOwn
            + ", deallocator=" + deallocator.swigCPtr + ":" + deallocator.swigCMemOwn + "]";
  }

  public Object getOpaque() {
    isClosed();
    return get_opaque();
  }

  @Override
  public synchronized boolean release() {
    // Clearing swigCMemOwn before the native delete means a repeated release only finds a zero
    // pointer and returns true.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        YCAJNI.delete_YCAContext(swigCPtr);
      }
      swigCPtr = 0;
      deallocator.swigCPtr = 0;
      deallocator.swigCMemOwn = false;
    }
    return true;
  }

  /**
   * Frees the pointer as release does, disarming the Deallocator too, so the Cleaner does not
   * delete the same pointer again.
   */
  public synchronized void delete() {
    release();
  }

  private static final class YCAContextDealloc implements Deallocator.Dealloc {
      @Override
      public void delete(long swigCPtr)
      {
	  if (swigCPtr != 0) {
	      YCAJNI.delete_YCAContext(swigCPtr);
	  }
      }
  }

  private final static Deallocator.Dealloc destructor = new YCAContextDealloc();

  public void set_opaque(SWIGTYPE_p_yca_ctx_t value) {
    // Passing this keeps the wrapper reachable for the whole native call.
    YCAJNI.YCAContext__opaque_set(swigCPtr, YCAContext.this, SWIGTYPE_p_yca_ctx_t.getCPtr(value));
  }

  public SWIGTYPE_p_yca_ctx_t get_opaque() {
    long cPtr = YCAJNI.YCAContext__opaque_get(swigCPtr, YCAContext.this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_yca_ctx_t(cPtr, false);
  }

  public YCAContext() throws YCAException {
    // If the native constructor throws, no wrapper is built and nothing is registered with the
    // Cleaner.
    this(YCAJNI.new_YCAContext(), true);
  }

  public void destroy() {
    YCAJNI.YCAContext_destroy(swigCPtr, YCAContext.this);
  }

}
