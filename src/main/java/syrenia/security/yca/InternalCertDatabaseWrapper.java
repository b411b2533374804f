/*
 * Owns a YCACertDB and gives callers an UncloseableDb view of it. getDb checks the database before
 * handing the view out, and the real database is closed through this wrapper's release.
 */
package syrenia.security.yca;

import syrenia.security.yca.internal.ClosedBaseChecked;
import syrenia.security.yca.internal.YCACertDB;

class InternalCertDatabaseWrapper extends ClosedBaseChecked {

  private YCACertDB db;

  private final UncloseableDb uncloseabledb;

  public InternalCertDatabaseWrapper() throws YCAException {
    this.db = new YCACertDB();
    this.uncloseabledb = new UncloseableDb(this);
    validateDB();
  }

  // closes the wrapped db once and drops the reference.
  @Override
  protected boolean release() {
    if (db != null) {
      db.close();
      db = null;
    }
    return true;
  }

  public void validateDB() {
    isClosed();
    // db is null once release has run, so the opaque and closed checks run only while the database
    // is still held.
    if (db != null && (db.getOpaque() == null || db.isClosed())) {
      throw new IllegalStateException("Certificate database is closed.");
    }
  }

  public YCACertDB getDb() {
    validateDB();
    return uncloseabledb;
  }

  YCACertDB getInternalDb() {
    return db;
  }

}
