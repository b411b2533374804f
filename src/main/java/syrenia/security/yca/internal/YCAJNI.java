/*
 * Declares the Java side of the syrenia_yca native library, which is loaded once when the class is
 * initialized. Every method is a static native call whose body lives in that library. The
 * certificate-DB, context and certificate groups each pair a constructor returning a long with
 * delete, destroy and opaque get/set calls that take that long. The remaining functions take
 * longs, strings, addresses or a TrustedRouterCallback and return strings, ints, addresses or
 * dates.
 */
package syrenia.security.yca.internal;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;

import syrenia.security.yca.TrustedRouterCallback;
import syrenia.security.yca.YCAException;

/**
 * JNI bindings to the native syrenia_yca YCA library
 */
class YCAJNI {
    static {
        // If loading fails, the error is reported and rethrown, so class initialization fails and
        // later uses of this class throw NoClassDefFoundError instead of running native methods
        // that have no binding.
        try {
            // The bare name is mapped to the platform file name (for example libsyrenia_yca.so on
            // Linux) and looked up on java.library.path.
            System.loadLibrary("syrenia_yca");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Cannot load syrenia_yca native library");
            e.printStackTrace();
            // Rethrowing keeps the failure visible to the first caller rather than leaving every
            // native method unresolved.
            throw e;
        }
    }

    /**
     * Instance-style calls pass the long value together with the wrapper object it belongs to;
     * static-style calls such as new_ and delete_ take only the long.
     */
    public final static native void YCACertDB__opaque_set(long jarg1, YCACertDB jarg1_, long jarg2);
    public final static native long YCACertDB__opaque_get(long jarg1, YCACertDB jarg1_);
    public final static native long new_YCACertDB() throws YCAException;
    public final static native void delete_YCACertDB(long jarg1);
    public final static native void YCACertDB_destroy(long jarg1, YCACertDB jarg1_);

    public final static native void YCAContext__opaque_set(long jarg1, YCAContext jarg1_, long jarg2);
    public final static native long YCAContext__opaque_get(long jarg1, YCAContext jarg1_);
    public final static native long new_YCAContext() throws YCAException;
    public final static native void delete_YCAContext(long jarg1);
    public final static native void YCAContext_destroy(long jarg1, YCAContext jarg1_);

    public final static native void YCACert__opaque_set(long jarg1, YCACert jarg1_, long jarg2);
    public final static native long YCACert__opaque_get(long jarg1, YCACert jarg1_);
    public final static native long new_YCACert(String jarg1) throws YCAException;
    public final static native void delete_YCACert(long jarg1);
    public final static native void YCACert_destroy(long jarg1, YCACert jarg1_);
    public final static native int YCACert_version(long jarg1, YCACert jarg1_);
    public final static native String YCACert_dumpCert(long jarg1, YCACert jarg1_);

    /**
     * The _once variants take no long argument, unlike yca_get_cert and yca_append_cert.
     */
    public final static native String yca_get_cert(long jarg1, String jarg2) throws YCAException;
    public final static native String yca_append_cert(String jarg1, long jarg2, String jarg3) throws YCAException;
    public final static native String yca_get_cert_once(String jarg1) throws YCAException;
    public final static native String yca_append_cert_once(String jarg1, String jarg2) throws YCAException;

    /**
     * These certificate queries take only a long, with no wrapper object beside it.
     */
    public final static native String yca_cert_get_peer_appid(long jarg1);
    public final static native String yca_cert_get_client_appid(long jarg1, TrustedRouterCallback callback);
    public final static native String yca_cert_get_originator_appid(long jarg1);
    public final static native InetAddress yca_cert_get_addr(long jarg1);
    public final static native long yca_cert_get_previous_cert(long jarg1);
    public final static native Date yca_cert_get_expiry(long jarg1);
    public final static native int yca_cert_fresh(long jarg1) throws YCAException;
    public final static native int yca_cert_addr_match(long jarg1, InetAddress jarg2) throws YCAException;
    public final static native int yca_cert_sig_check(long jarg1, long jarg2) throws YCAException;
    public final static native int yca_cert_validity_check(long jarg1, long jarg2, InetAddress jarg3) throws YCAException;
    /**
     * Combines validation and client appid lookup in one native call; the callback is passed
     * through to the native code.
     */
    public final static native String yca_validate_and_client_appid(long jarg1, String jarg2, InetAddress jarg3, TrustedRouterCallback callback) throws YCAException;
    public final static native String yca_cert_get_userid(long jarg1) throws YCAException;
    public final static native InetSocketAddress[] yca_cert_get_addresses(long jarg1) throws YCAException;
    public final static native int yca_cert_addresses_match(long jarg1, InetSocketAddress[] jarg2) throws YCAException;
    public final static native int yca_cert_validity_addr_check(long jarg1, long jarg2, InetSocketAddress[] jarg3) throws YCAException;
    public final static native InetSocketAddress[] testaddrinfo(InetSocketAddress[] jarg1);
    /**
     * Unlike the InetAddress form above, this address-array form declares no checked YCAException.
     */
    public final static native String yca_validate_addr_and_client_appid(long jarg1, String jarg2, InetSocketAddress[] jarg3, TrustedRouterCallback callback);
    public final static native String yca_cert_get_appid_list(long jarg1);
 }
