/*
 * Holds a native certificate database address as a long and never frees it; getCPtr maps a null
 * wrapper to 0.
 */
package syrenia.security.yca.internal;

public class SWIGTYPE_p_yca_cert_db {
   private long swigCPtr;

   protected SWIGTYPE_p_yca_cert_db(long cPtr, boolean futureUse) {
      swigCPtr = cPtr;
   }

   protected SWIGTYPE_p_yca_cert_db() {
      swigCPtr = 0;
   }

   protected static long getCPtr(SWIGTYPE_p_yca_cert_db obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
   }
}
