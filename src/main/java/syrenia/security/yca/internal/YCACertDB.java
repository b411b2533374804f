/*
 * Wraps one native certificate database address with an ownership flag; the no-argument
 * constructor creates the database natively and owns it. release, delete and finalize each free it
 * only when owned and then zero the pointer, so later calls do nothing.
 */
package syrenia.security.yca.internal;

import syrenia.security.yca.YCAException;

public class YCACertDB extends ClosedBaseChecked {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  /**
   * With cMemoryOwn false, the wrapped address is never freed by this object.
   */
  protected YCACertDB(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public Object getOpaque() {
    isClosed();
    return get_opaque();
  }

  @Override
  public synchronized boolean release() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        YCAJNI.delete_YCACertDB(swigCPtr);
      }
      swigCPtr = 0;
    }
    return true;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        YCAJNI.delete_YCACertDB(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void set_opaque(SWIGTYPE_p_yca_cert_db value) {
    YCAJNI.YCACertDB__opaque_set(swigCPtr, YCACertDB.this, SWIGTYPE_p_yca_cert_db.getCPtr(value));
  }

  public SWIGTYPE_p_yca_cert_db get_opaque() {
    long cPtr = YCAJNI.YCACertDB__opaque_get(swigCPtr, YCACertDB.this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_yca_cert_db(cPtr, false);
  }

  public YCACertDB() throws YCAException {
    this(YCAJNI.new_YCACertDB(), true);
  }

  public void destroy() {
    YCAJNI.YCACertDB_destroy(swigCPtr, YCACertDB.this);
  }

}
