package syrenia.security.yca.internal;

import java.lang.ref.Cleaner;

/**
 * Clean-up action handed to the Cleaner by YCACert and YCAContext. It holds copies of the native
 * pointer and ownership flag, never the owner itself; release in the owner disarms it by clearing
 * both.
 */
class Deallocator implements Runnable {
  /** One Cleaner, and so one thread, for every YCACert and YCAContext. */
  static final Cleaner CLEANER = Cleaner.create();

  /** Frees one native pointer. */
  interface Dealloc {
    void delete(long swigCPtr);
  }

  volatile long swigCPtr;
  volatile boolean swigCMemOwn;
  private final Dealloc destructor;

  Deallocator(long swigCPtr, boolean swigCMemOwn, Dealloc destructor) {
    this.swigCPtr = swigCPtr;
    this.swigCMemOwn = swigCMemOwn;
    this.destructor = destructor;
  }

  @Override
  public synchronized void run() {
    // Frees only while it still owns the pointer, and only once.
    if (swigCPtr != 0 && swigCMemOwn) {
      swigCMemOwn = false;
      destructor.delete(swigCPtr);
    }
    swigCPtr = 0;
  }
}
