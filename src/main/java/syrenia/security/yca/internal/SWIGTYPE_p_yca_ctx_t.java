/*
 * Holds a native context address as a long and never frees it; getCPtr maps a null wrapper to 0.
 */
package syrenia.security.yca.internal;

public class SWIGTYPE_p_yca_ctx_t {
   private long swigCPtr;

   protected SWIGTYPE_p_yca_ctx_t(long cPtr, boolean futureUse) {
      swigCPtr = cPtr;
   }

   protected SWIGTYPE_p_yca_ctx_t() {
      swigCPtr = 0;
   }

   protected static long getCPtr(SWIGTYPE_p_yca_ctx_t obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
   }
}
