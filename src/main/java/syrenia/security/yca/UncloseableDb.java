/*
 * A YCACertDB view whose handle lookups go through to the database held by an
 * InternalCertDatabaseWrapper, and which refuses set_opaque so callers cannot replace the handle.
 */
package syrenia.security.yca;

import syrenia.security.yca.internal.SWIGTYPE_p_yca_cert_db;
import syrenia.security.yca.internal.YCACertDB;

class UncloseableDb extends YCACertDB {

  private InternalCertDatabaseWrapper db;

  public UncloseableDb(InternalCertDatabaseWrapper internalCertDatabaseWrapper) throws YCAException {
    this.db = internalCertDatabaseWrapper;
  }

  @Override
  public Object getOpaque() {
    isClosed();
    return db.getInternalDb().getOpaque();
  }

  // only drops the reference to the wrapper; the wrapped db stays open.
  @Override
  public boolean release() {
    db = null;
    return true;
  }

  @Override
  protected void finalize() {
    // prevent finalize from running on disconnected
    // internalCertDatabaseWrapper
  }

  /**
   * delete and destroy both run the isClosed check and then close this view object.
   */
  @Override
  public void delete() {
    isClosed();
    close();
  }

  @Override
  public void set_opaque(SWIGTYPE_p_yca_cert_db value) {
    throw new RuntimeException("cannot set_opaque an uncloseable db");

  }

  /**
   * Like getOpaque, this reads the raw handle from the wrapper's internal db each call rather than
   * storing it here.
   */
  @Override
  public SWIGTYPE_p_yca_cert_db get_opaque() {
    return db.getInternalDb().get_opaque();
  }

  @Override
  public void destroy() {
    isClosed();
    close();
  }
}
