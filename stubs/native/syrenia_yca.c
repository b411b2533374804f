/*
 * STAND-IN for the native library syrenia_yca, the certificate service, which can't be had here.
 * It is not the real library: it lets the project's Java code run by playing the service in
 * process. It issues certs for app ids, keeps each cert database's certs, reads certs and checks
 * their signature, expiry and addresses, all computed from the caller's input.
 *
 * One cert:  v=<version>;a=<appid>[;u=<userid>];h=<address>[,<address>...];t=<expiry>;s=<signature>
 * with the expiry in seconds since the epoch. A chain joins certs with '|', the first cert first.
 * The signature is the 16-digit lowercase hex FNV-1a 64 hash of the fixed key "standin-key"
 * followed by the cert's text before ";s=". Issued certs are version 2, valid for 7 days, for the
 * addresses in the environment variable YCA_STANDIN_ADDRS (comma-separated; 127.0.0.1 if unset).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "syrenia_security_yca_internal_YCAJNI.h"

#define FN(name) Java_syrenia_security_yca_internal_YCAJNI_##name
#define DAY 86400LL

/* Fields of one cert, indexed by their key's place in KEYS. */
static const char KEYS[] = "vauhts";
enum { V, A, U, H, T, S, NKEYS };

typedef struct {
  char *f[NKEYS];       /* values, pointing into the chain's buf; NULL when absent */
  const char *seg;      /* this cert's text within the chain's text */
  size_t signed_len;    /* length of the text before ";s=" */
} one_cert;

typedef struct {
  char *text;           /* the chain as given */
  char *buf;            /* a copy cut into fields */
  int n;
  one_cert *c;
} chain;

typedef struct entry {
  char *appid, *cert;
  struct entry *next;
} entry;

typedef struct {
  entry *head;
} cert_db;

typedef struct {
  int unused;
} context;

static void throw_yca(JNIEnv *env, const char *cls, const char *fmt, ...) {
  char name[96], msg[512];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  snprintf(name, sizeof name, "syrenia/security/yca/%s", cls);
  jclass c = (*env)->FindClass(env, name);
  if (c) (*env)->ThrowNew(env, c, msg);
}

/* A malloc'd copy of a Java string, or NULL for null. */
static char *utf(JNIEnv *env, jstring s) {
  if (!s) return NULL;
  const char *t = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(t);
  (*env)->ReleaseStringUTFChars(env, s, t);
  return r;
}

static jstring str(JNIEnv *env, const char *s) {
  return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static void sign(const char *s, size_t len, char out[17]) {
  static const char key[] = "standin-key";
  uint64_t h = 0xcbf29ce484222325ULL;
  for (size_t i = 0; i < sizeof key - 1; i++) { h ^= (unsigned char)key[i]; h *= 0x100000001b3ULL; }
  for (size_t i = 0; i < len; i++) { h ^= (unsigned char)s[i]; h *= 0x100000001b3ULL; }
  snprintf(out, 17, "%016llx", (unsigned long long)h);
}

static void free_chain(chain *ch) {
  if (!ch) return;
  free(ch->text);
  free(ch->buf);
  free(ch->c);
  free(ch);
}

/* Splits text into certs and fields; throws YCACertFormatErrorException and returns NULL if a
 * field is not key=value. */
static chain *parse(JNIEnv *env, const char *text) {
  chain *ch = calloc(1, sizeof *ch);
  ch->text = strdup(text);
  ch->buf = strdup(text);
  ch->n = 1;
  for (const char *p = text; *p; p++) ch->n += *p == '|';
  ch->c = calloc(ch->n, sizeof *ch->c);
  char *seg = ch->buf;
  for (int i = 0; i < ch->n; i++) {
    char *end = strchr(seg, '|');
    if (end) *end = '\0';
    one_cert *c = &ch->c[i];
    char *sig = strstr(seg, ";s=");
    c->seg = ch->text + (seg - ch->buf);
    c->signed_len = sig ? (size_t)(sig - seg) : strlen(seg);
    for (char *f = seg; f;) {
      char *next = strchr(f, ';');
      if (next) *next++ = '\0';
      char *eq = strchr(f, '=');
      if (!eq || eq == f) {
        throw_yca(env, "YCACertFormatErrorException", "cert %d: field '%s' is not key=value", i + 1, f);
        free_chain(ch);
        return NULL;
      }
      *eq = '\0';
      const char *k = eq - f == 1 ? strchr(KEYS, *f) : NULL;
      if (k) c->f[k - KEYS] = eq + 1;
      f = next;
    }
    seg = end ? end + 1 : NULL;
  }
  return ch;
}

static chain *parse_j(JNIEnv *env, jstring text) {
  char *t = utf(env, text);
  chain *ch = NULL;
  if (!t) throw_yca(env, "YCAException", "null cert");
  else ch = parse(env, t);
  free(t);
  return ch;
}

#define CHAIN(h) ((chain *)(intptr_t)(h))
#define LAST(ch) (&(ch)->c[(ch)->n - 1])

static int version(const one_cert *c) {
  return c->f[V] ? atoi(c->f[V]) : 0;
}

static int sig_check(JNIEnv *env, const chain *ch) {
  char sig[17];
  for (int i = 0; i < ch->n; i++) {
    const one_cert *c = &ch->c[i];
    for (int k = 0; k < NKEYS; k++) {
      if (k != U && !c->f[k]) {
        throw_yca(env, "YCAIncompleteCertException", "cert %d has no field %c", i + 1, KEYS[k]);
        return -1;
      }
    }
    if (strcmp(c->f[V], "1") && strcmp(c->f[V], "2")) {
      throw_yca(env, "YCAUnsupportedVersionException", "cert %d has version %s", i + 1, c->f[V]);
      return -1;
    }
    sign(c->seg, c->signed_len, sig);
    if (strcmp(sig, c->f[S])) {
      throw_yca(env, "YCAInvalidSignatureException", "signature of cert %d (%s) does not match", i + 1, c->f[A]);
      return -1;
    }
  }
  return 0;
}

/* Every cert of the chain must expire later than now + margin. */
static int time_check(JNIEnv *env, const chain *ch, long long margin) {
  long long limit = (long long)time(NULL) + margin;
  for (int i = 0; i < ch->n; i++) {
    if (!ch->c[i].f[T] || atoll(ch->c[i].f[T]) <= limit) {
      throw_yca(env, "YCAExpiredCertException", "cert %d (%s) %s", i + 1, ch->c[i].f[A],
                margin ? "expires within 24 hours" : "has expired");
      return -1;
    }
  }
  return 0;
}

/* The address after p in a comma-separated list, or NULL after the last. */
static const char *next_addr(const char *p) {
  const char *comma = strchr(p, ',');
  return comma ? comma + 1 : NULL;
}

/* Whether the cert's address list holds the text form of the InetAddress addr. */
static int held(JNIEnv *env, const one_cert *c, jobject addr) {
  if (!addr || !c->f[H]) return 0;
  jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
  jmethodID m = (*env)->GetMethodID(env, cls, "getHostAddress", "()Ljava/lang/String;");
  char *a = utf(env, (*env)->CallObjectMethod(env, addr, m));
  size_t n = strlen(a);
  int found = 0;
  for (const char *p = c->f[H]; p && !found; p = next_addr(p)) {
    found = !strncmp(p, a, n) && (p[n] == ',' || p[n] == '\0');
  }
  free(a);
  return found;
}

/* How many of the InetSocketAddress[] addrs the cert holds. */
static int held_count(JNIEnv *env, const one_cert *c, jobjectArray addrs) {
  if (!addrs) return 0;
  jclass cls = (*env)->FindClass(env, "java/net/InetSocketAddress");
  jmethodID m = (*env)->GetMethodID(env, cls, "getAddress", "()Ljava/net/InetAddress;");
  int count = 0;
  for (jsize i = 0; i < (*env)->GetArrayLength(env, addrs); i++) {
    jobject sa = (*env)->GetObjectArrayElement(env, addrs, i);
    count += sa && held(env, c, (*env)->CallObjectMethod(env, sa, m));
  }
  return count;
}

/* Signature, then expiry, then address; matched < 0 skips the address check. */
static int validity(JNIEnv *env, const chain *ch, int matched) {
  if (sig_check(env, ch) || time_check(env, ch, 0)) return -1;
  if (matched == 0) {
    throw_yca(env, "YCAInvalidAddressException", "cert for %s does not hold the address", LAST(ch)->f[A]);
    return -1;
  }
  return 0;
}

static const char *client_appid(JNIEnv *env, const chain *ch, jobject callback) {
  int i = ch->n - 1;
  if (callback) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "isTrusted",
                                      "(Ljava/lang/String;)Z");
    while (i > 0) {
      jboolean trusted = (*env)->CallBooleanMethod(env, callback, m, str(env, ch->c[i].f[A]));
      if ((*env)->ExceptionCheck(env)) return NULL;
      if (!trusted) break;
      i--;
    }
  }
  return ch->c[i].f[A];
}

static jobject inet(JNIEnv *env, const char *host, size_t len) {
  char buf[256];
  snprintf(buf, sizeof buf, "%.*s", (int)len, host);
  jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
  jmethodID m = (*env)->GetStaticMethodID(env, cls, "getByName", "(Ljava/lang/String;)Ljava/net/InetAddress;");
  jobject a = (*env)->CallStaticObjectMethod(env, cls, m, str(env, buf));
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    throw_yca(env, "YCACertFormatErrorException", "bad address %s", buf);
    return NULL;
  }
  return a;
}

static char *issue(const char *appid) {
  const char *addrs = getenv("YCA_STANDIN_ADDRS");
  if (!addrs || !*addrs) addrs = "127.0.0.1";
  size_t len = strlen(appid) + strlen(addrs) + 64;
  char *s = malloc(len), sig[17];
  int n = snprintf(s, len, "v=2;a=%s;h=%s;t=%lld", appid, addrs, (long long)time(NULL) + 7 * DAY);
  sign(s, n, sig);
  snprintf(s + n, len - n, ";s=%s", sig);
  return s;
}

/* The db's cert for appid while it expires more than 24 hours from now, else a new one. */
static const char *db_cert(cert_db *db, const char *appid) {
  entry **e = &db->head;
  while (*e && strcmp((*e)->appid, appid)) e = &(*e)->next;
  if (!*e) {
    *e = calloc(1, sizeof **e);
    (*e)->appid = strdup(appid);
  }
  const char *t = (*e)->cert ? strstr((*e)->cert, ";t=") : NULL;
  if (!t || atoll(t + 3) <= (long long)time(NULL) + DAY) {
    free((*e)->cert);
    (*e)->cert = issue(appid);
  }
  return (*e)->cert;
}

/* A cert for appid, from db or issued once, after received and '|' when received is given. */
static jstring get_cert(JNIEnv *env, jstring received, cert_db *db, jstring appid, int append) {
  char *r = utf(env, received), *a = utf(env, appid), *once = NULL;
  jstring out = NULL;
  if (!a || !*a) {
    throw_yca(env, "YCAException", "app id is null or empty");
  } else if (append && (!r || !*r)) {
    throw_yca(env, "YCAException", "received cert is null or empty");
  } else {
    const char *c = db ? db_cert(db, a) : (once = issue(a));
    size_t len = strlen(c) + (append ? strlen(r) + 2 : 1);
    char *s = malloc(len);
    snprintf(s, len, "%s%s%s", append ? r : "", append ? "|" : "", c);
    out = str(env, s);
    free(s);
  }
  free(r);
  free(a);
  free(once);
  return out;
}

JNIEXPORT jlong JNICALL FN(YCACertDB_1_1opaque_1get)(JNIEnv *env, jclass cls, jlong h, jobject o) {
  return h;
}

JNIEXPORT jlong JNICALL FN(new_1YCACertDB)(JNIEnv *env, jclass cls) {
  return (jlong)(intptr_t)calloc(1, sizeof(cert_db));
}

JNIEXPORT void JNICALL FN(delete_1YCACertDB)(JNIEnv *env, jclass cls, jlong h) {
  cert_db *db = (cert_db *)(intptr_t)h;
  for (entry *e = db->head, *next; e; e = next) {
    next = e->next;
    free(e->appid);
    free(e->cert);
    free(e);
  }
  free(db);
}

JNIEXPORT jlong JNICALL FN(YCAContext_1_1opaque_1get)(JNIEnv *env, jclass cls, jlong h, jobject o) {
  return h;
}

JNIEXPORT jlong JNICALL FN(new_1YCAContext)(JNIEnv *env, jclass cls) {
  return (jlong)(intptr_t)calloc(1, sizeof(context));
}

JNIEXPORT void JNICALL FN(delete_1YCAContext)(JNIEnv *env, jclass cls, jlong h) {
  free((context *)(intptr_t)h);
}

JNIEXPORT jlong JNICALL FN(YCACert_1_1opaque_1get)(JNIEnv *env, jclass cls, jlong h, jobject o) {
  return h;
}

JNIEXPORT jlong JNICALL FN(new_1YCACert)(JNIEnv *env, jclass cls, jstring text) {
  return (jlong)(intptr_t)parse_j(env, text);
}

JNIEXPORT void JNICALL FN(delete_1YCACert)(JNIEnv *env, jclass cls, jlong h) {
  free_chain(CHAIN(h));
}

JNIEXPORT jint JNICALL FN(YCACert_1version)(JNIEnv *env, jclass cls, jlong h, jobject o) {
  return version(LAST(CHAIN(h)));
}

JNIEXPORT jstring JNICALL FN(YCACert_1dumpCert)(JNIEnv *env, jclass cls, jlong h, jobject o) {
  return str(env, CHAIN(h)->text);
}

JNIEXPORT jstring JNICALL FN(yca_1get_1cert)(JNIEnv *env, jclass cls, jlong db, jstring appid) {
  return get_cert(env, NULL, (cert_db *)(intptr_t)db, appid, 0);
}

JNIEXPORT jstring JNICALL FN(yca_1append_1cert)(JNIEnv *env, jclass cls, jstring received, jlong db, jstring appid) {
  return get_cert(env, received, (cert_db *)(intptr_t)db, appid, 1);
}

JNIEXPORT jstring JNICALL FN(yca_1get_1cert_1once)(JNIEnv *env, jclass cls, jstring appid) {
  return get_cert(env, NULL, NULL, appid, 0);
}

JNIEXPORT jstring JNICALL FN(yca_1append_1cert_1once)(JNIEnv *env, jclass cls, jstring received, jstring appid) {
  return get_cert(env, received, NULL, appid, 1);
}

JNIEXPORT jstring JNICALL FN(yca_1cert_1get_1peer_1appid)(JNIEnv *env, jclass cls, jlong h) {
  return str(env, CHAIN(h)->c[0].f[A]);
}

JNIEXPORT jstring JNICALL FN(yca_1cert_1get_1client_1appid)(JNIEnv *env, jclass cls, jlong h, jobject callback) {
  return str(env, client_appid(env, CHAIN(h), callback));
}

JNIEXPORT jstring JNICALL FN(yca_1cert_1get_1originator_1appid)(JNIEnv *env, jclass cls, jlong h) {
  return CHAIN(h)->n > 1 ? str(env, CHAIN(h)->c[1].f[A]) : NULL;
}

JNIEXPORT jobject JNICALL FN(yca_1cert_1get_1addr)(JNIEnv *env, jclass cls, jlong h) {
  const one_cert *c = LAST(CHAIN(h));
  return version(c) == 1 && c->f[H] ? inet(env, c->f[H], strlen(c->f[H])) : NULL;
}

JNIEXPORT jobject JNICALL FN(yca_1cert_1get_1expiry)(JNIEnv *env, jclass cls, jlong h) {
  const one_cert *c = LAST(CHAIN(h));
  if (!c->f[T]) return NULL;
  jclass date = (*env)->FindClass(env, "java/util/Date");
  jmethodID m = (*env)->GetMethodID(env, date, "<init>", "(J)V");
  return (*env)->NewObject(env, date, m, (jlong)atoll(c->f[T]) * 1000);
}

JNIEXPORT jint JNICALL FN(yca_1cert_1fresh)(JNIEnv *env, jclass cls, jlong h) {
  return time_check(env, CHAIN(h), DAY);
}

JNIEXPORT jint JNICALL FN(yca_1cert_1addr_1match)(JNIEnv *env, jclass cls, jlong h, jobject addr) {
  const one_cert *c = LAST(CHAIN(h));
  if (version(c) != 1) {
    throw_yca(env, "YCAException", "address match needs a version 1 cert, not version %d", version(c));
    return -1;
  }
  if (!held(env, c, addr)) {
    throw_yca(env, "YCAInvalidAddressException", "cert for %s is for another address", c->f[A]);
    return -1;
  }
  return 0;
}

JNIEXPORT jint JNICALL FN(yca_1cert_1sig_1check)(JNIEnv *env, jclass cls, jlong ctx, jlong h) {
  return sig_check(env, CHAIN(h));
}

JNIEXPORT jint JNICALL FN(yca_1cert_1validity_1check)(JNIEnv *env, jclass cls, jlong ctx, jlong h, jobject addr) {
  return validity(env, CHAIN(h), addr ? held(env, LAST(CHAIN(h)), addr) : -1);
}

JNIEXPORT jstring JNICALL FN(yca_1validate_1and_1client_1appid)(JNIEnv *env, jclass cls, jlong ctx, jstring text,
                                                                jobject addr, jobject callback) {
  chain *ch = parse_j(env, text);
  jstring out = NULL;
  if (ch && !validity(env, ch, addr ? held(env, LAST(ch), addr) : -1)) out = str(env, client_appid(env, ch, callback));
  free_chain(ch);
  return out;
}

JNIEXPORT jstring JNICALL FN(yca_1cert_1get_1userid)(JNIEnv *env, jclass cls, jlong h) {
  return str(env, LAST(CHAIN(h))->f[U]);
}

JNIEXPORT jobjectArray JNICALL FN(yca_1cert_1get_1addresses)(JNIEnv *env, jclass cls, jlong h) {
  const char *list = LAST(CHAIN(h))->f[H];
  jsize n = 0;
  for (const char *p = list; p; p = next_addr(p)) n++;
  jclass sa = (*env)->FindClass(env, "java/net/InetSocketAddress");
  jmethodID m = (*env)->GetMethodID(env, sa, "<init>", "(Ljava/net/InetAddress;I)V");
  jobjectArray out = (*env)->NewObjectArray(env, n, sa, NULL);
  const char *p = list;
  for (jsize i = 0; i < n; i++) {
    const char *end = strchr(p, ',');
    jobject a = inet(env, p, end ? (size_t)(end - p) : strlen(p));
    if (!a) return NULL;
    (*env)->SetObjectArrayElement(env, out, i, (*env)->NewObject(env, sa, m, a, 0));
    p = end ? end + 1 : NULL;
  }
  return out;
}

JNIEXPORT jint JNICALL FN(yca_1cert_1addresses_1match)(JNIEnv *env, jclass cls, jlong h, jobjectArray addrs) {
  int n = held_count(env, LAST(CHAIN(h)), addrs);
  if (!n) throw_yca(env, "YCAInvalidAddressException", "cert for %s holds none of the addresses", LAST(CHAIN(h))->f[A]);
  return n;
}

JNIEXPORT jint JNICALL FN(yca_1cert_1validity_1addr_1check)(JNIEnv *env, jclass cls, jlong ctx, jlong h,
                                                            jobjectArray addrs) {
  return validity(env, CHAIN(h), held_count(env, LAST(CHAIN(h)), addrs));
}

JNIEXPORT jstring JNICALL FN(yca_1validate_1addr_1and_1client_1appid)(JNIEnv *env, jclass cls, jlong ctx, jstring text,
                                                                      jobjectArray addrs, jobject callback) {
  chain *ch = parse_j(env, text);
  jstring out = NULL;
  if (ch && !validity(env, ch, held_count(env, LAST(ch), addrs))) out = str(env, client_appid(env, ch, callback));
  free_chain(ch);
  return out;
}

JNIEXPORT jstring JNICALL FN(yca_1cert_1get_1appid_1list)(JNIEnv *env, jclass cls, jlong h) {
  size_t len = 1;
  for (entry *e = ((cert_db *)(intptr_t)h)->head; e; e = e->next) len += strlen(e->appid) + 1;
  char *s = calloc(1, len);
  for (entry *e = ((cert_db *)(intptr_t)h)->head; e; e = e->next) {
    if (*s) strcat(s, ",");
    strcat(s, e->appid);
  }
  jstring out = str(env, s);
  free(s);
  return out;
}
