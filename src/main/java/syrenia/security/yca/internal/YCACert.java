/*
 * Owns or borrows one native certificate object through its address. A Deallocator registered with
 * the Cleaner frees it once the wrapper becomes unreachable. The String constructor builds the
 * native certificate and takes ownership; release clears the pointer and disarms the Deallocator.
 * Accessors pass the current address to YCAJNI, and get_opaque hands out the inner certificate
 * pointer.
 */
package syrenia.security.yca.internal;

import java.lang.ref.Cleaner;

import syrenia.security.yca.YCAException;

public class YCACert extends ClosedBaseChecked {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  protected final Deallocator deallocator;
  protected final Cleaner.Cleanable cleaner;

  public YCACert(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
    origCPtr = cPtr;
    // The Deallocator receives copies of the pointer, the ownership flag and a static destructor,
    // but no reference to this object, so registering it does not keep the wrapper reachable.
    deallocator = new Deallocator(swigCPtr, swigCMemOwn, destructor);
    cleaner = Deallocator.CLEANER.register(this, deallocator);
  }

  static long getCPtr(YCACert obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  public String toString() {
    return "YCACert [swigCPtr=" + swigCPtr + ", swigCMemOwn=" + swigCMemOwn
            + ", deallocator=" + deallocator.swigCPtr + ":" + deallocator.swigCMemOwn + "]";
  }

  public Object getOpaque() {
    isClosed();
    return get_opaque();
  }

  @Override
  public synchronized boolean release() {
    // The ownership flag is cleared before the native delete, so a later release skips it; a
    // non-owning wrapper only drops its address.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        YCAJNI.delete_YCACert(swigCPtr);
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

  private static final class YCACertDealloc implements Deallocator.Dealloc {
      @Override
      public void delete(long swigCPtr)
      {
	  if (swigCPtr != 0) {
	      YCAJNI.delete_YCACert(swigCPtr);
	  }
      }
  }

  private final static Deallocator.Dealloc destructor = new YCACertDealloc();

  public void set_opaque(SWIGTYPE_p_yca_cert_t value) {
    // Passing this alongside the address keeps the wrapper reachable during the native call, so
    // its Cleaner cannot run while the pointer is in use.
    YCAJNI.YCACert__opaque_set(swigCPtr, YCACert.this, SWIGTYPE_p_yca_cert_t.getCPtr(value));
  }

  public SWIGTYPE_p_yca_cert_t get_opaque() {
    long cPtr = YCAJNI.YCACert__opaque_get(swigCPtr, YCACert.this);
    // Each call makes a fresh, non-owning wrapper, or returns null when the stored pointer is 0.
    return (cPtr == 0) ? null : new SWIGTYPE_p_yca_cert_t(cPtr, false);
  }

  public YCACert(String c) throws YCAException {
    this(YCAJNI.new_YCACert(c), true);
  }

  public void destroy() {
    YCAJNI.YCACert_destroy(swigCPtr, YCACert.this);
  }

  public int version() {
    return YCAJNI.YCACert_version(swigCPtr, YCACert.this);
  }

  public String dumpCert() {
    return YCAJNI.YCACert_dumpCert(swigCPtr, YCACert.this);
  }

}
