package syrenia.security.yca;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import syrenia.security.yca.internal.AuthzFile;
import syrenia.security.yca.internal.AuthzFileScanner;
import syrenia.security.yca.internal.LightweightYCAContext;

/**
 *         A Context represents an application's security policy with respect to a set of cache or database servers.
 *         This policy is enforced on clients using the Context's Cert validation routines.
 *         A Context is configured through its chained setters and then finished with complete(); only a complete
 *         Context offers the validation helper methods.
 */
public class Context {

  /**
   * Debug output here includes app ids, user ids and addresses, built only when debug is enabled.
   */
  private static final Logger logger = Logger.getLogger(Context.class);

  private final YCAServerInterface shell;

  private final LightweightYCAContext context;

  private boolean allowAnyAppId = false;

  /**
   * Default scan interval is one minute, 60000 ms; authzFilesCheckInterval replaces it before
   * complete().
   */
  private long authzFilesCheckMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

  private final AuthzFileScanner authzFileScanner;

  /**
   * Returned by isTrustedIp as the client app id when a request comes from a trusted address.
   */
  private String trustedAppId = "trusted";

  /**
   * Set once by complete(); setters throw after it and validators throw before it.
   */
  private boolean complete = false;

  /**
   * The shell is fetched, the LightweightYCAContext created, and the authzFileScanner is initialized.
   * @throws YCAException
   */
  public Context() throws YCAException {
    this.shell = YCAShell.getShell();
    this.context = new LightweightYCAContext();

    // The scanner receives the default interval and flag values here, so the setters below must
    // push later changes to it as well as to the fields.
    this.authzFileScanner = new AuthzFileScanner(this, authzFilesCheckMs, allowAnyAppId);
  }

  /**
   * A null collection leaves the earlier setting unchanged rather than clearing it.
   */
  public Context allowedAppIds(final Collection<String> allowedAppids) {
    throwIfComplete();

    if (allowedAppids != null) {
      authzFileScanner.setAllowedAppIds(allowedAppids);
    }
    return this;
  }

  public Context deniedAppIds(final Collection<String> deniedAppids) {
    throwIfComplete();
    if (deniedAppids != null) {
      authzFileScanner.setDeniedAppIds(deniedAppids);
    }
    return this;
  }

  public Context allowedUserIds(final Collection<String> allowedUsers) {
    throwIfComplete();
    if (allowedUsers != null) {
      authzFileScanner.setAllowedUserIds(allowedUsers);
    }
    return this;
  }

  public Context deniedUserIds(final Collection<String> deniedUsers) {
    throwIfComplete();
    if (deniedUsers != null) {
      authzFileScanner.setDeniedUserIds(deniedUsers);
    }
    return this;
  }

  /**
   * Files are dropped without notice when allowAnyAppId is already true, so call
   * allowAnyAppId(true) after the file setters if files should still be registered.
   */
  Context authzFiles(final List<File> files, final AuthzFile.AuthzFileType type) {
    throwIfComplete();
    if (files != null) {
      if(!allowAnyAppId){
        authzFileScanner.addFiles(files, type);
      }
    }
    return this;
  }

  /**
   * Unlike the List overload, a null collection here throws NullPointerException from
   * fileNames.size().
   */
  public Context appIdFiles(final Collection<String> fileNames) {
    throwIfComplete();
    final List<File> files = new ArrayList<File>(fileNames.size());
    for (final String name : fileNames) {
      files.add(new File(name));
    }

    return appIdFiles(files);
  }

  public Context appIdFiles(final List<File> files) {
    throwIfComplete();
    authzFiles(files, AuthzFile.AuthzFileType.CERT);
    return this;
  }

  public Context userIdFiles(final List<File> files) {
    throwIfComplete();
    authzFiles(files, AuthzFile.AuthzFileType.USERID);
    return this;
  }

  public Context trustedIpFiles(final List<File> files) {
    throwIfComplete();
    // IP files feed both the trusted and untrusted address sets that isTrustedIp reads.
    authzFiles(files, AuthzFile.AuthzFileType.IP); // trusted not a type.
    return this;
  }

  /**
   * @param l millisecond interval for scheduling background loading of allow lists and deny lists.
   * Ignored if null.
   * @return this Context
   */
  public Context authzFilesCheckInterval(Long l) {
    throwIfComplete();

    // Both the scanner and the field are updated so that toString reports the interval in use.
    if (l != null) {
      this.authzFileScanner.setScheduledMs(l);
      this.authzFilesCheckMs = l;
    }
    return this;
  }

  public Context allowAnyAppId(boolean flag) {
    throwIfComplete();

    this.allowAnyAppId = flag;
    this.authzFileScanner.setAllowAnyAppId(flag);
    return this;
  }

  public Context trustedAppId(String appId) {
    throwIfComplete();

    this.trustedAppId = appId;
    return this;
  }

  /**
   * Calling complete() a second time throws IllegalStateException; the scanner completes before
   * the flag is set, so a scanner failure leaves the context incomplete.
   */
  public Context complete() throws YCAException {

    throwIfComplete();

    authzFileScanner.complete();

    setComplete(true);
    return this;
  }

  public boolean isComplete() {
    return this.complete;
  }

  /**
   * Every setter calls this, so configuration is frozen once the context is complete.
   */
  public void throwIfComplete() {
    if (isComplete()) {
      throw new IllegalStateException("Attempted to add to an already complete context");
    }
  }

  /**
   * Guards the validation helpers; they cannot be used until complete() has run.
   */
  public void validate() {
    if (!isComplete()) {
      throw new IllegalStateException("Attempted to use an incomplete context");
    }
  }

  /**
   * @param allowedAppIds Appids already allowed fixed.
   * @param deniedAppIds Appids already denied fixed.
   * Note both denied and allowed lists are used at the same time.
   * @param appIdFile names of files that might change appids allowed and denied.
   * @param authzFileCheckInterval null default for 1 minute or interval in milliseconds between scans of files.
   * @param allowAnyAppId if true, any appid not denied is accepted. Default is false.
   * @throws YCAException
   */
  public Context(final Set<String> allowedAppIds, final Set<String> deniedAppIds //
      , final List<File> appIdFile, final Long authzFileCheckInterval //
      , boolean allowAnyAppId) //
      throws YCAException {
    // User id lists, user id files, trusted IP files and the trusted app id are left unset, so
    // trustedAppId stays "trusted".
    this(allowedAppIds, deniedAppIds, null, null, appIdFile, null, authzFileCheckInterval, allowAnyAppId);
  }

  /**
   * @param allowedAppIds
   * @param deniedAppIds
   * @param allowedUserIds
   * @param deniedUserIds
   * @param appIdFiles
   * @param userIdFiles
   * @param authzFilesCheckInterval
   * @param allowAnyAppId
   * @throws YCAException
   */
  public Context(final Set<String> allowedAppIds, final Set<String> deniedAppIds, final Set<String> allowedUserIds,
      final Set<String> deniedUserIds, final List<File> appIdFiles, final List<File> userIdFiles,
      final Long authzFilesCheckInterval, final boolean allowAnyAppId) throws YCAException {
    this(allowedAppIds, deniedAppIds, allowedUserIds, deniedUserIds, appIdFiles, userIdFiles, authzFilesCheckInterval,
        allowAnyAppId, null, null);
  }

  /**
   * Configures and completes the context in one step.
   *
   * @param allowedAppIds
   * @param deniedAppIds
   * @param allowedUserIds
   * @param deniedUserIds
   * @param appIdFiles
   * @param userIdFiles
   * @param authzFilesCheckInterval
   * @param allowAnyAppId
   * @param trustedIps
   * @param trustedAppId
   * @throws YCAException
   */
  public Context(final Set<String> allowedAppIds, final Set<String> deniedAppIds, final Set<String> allowedUserIds,
      final Set<String> deniedUserIds, final List<File> appIdFiles, final List<File> userIdFiles,
      final Long authzFilesCheckInterval, final boolean allowAnyAppId, final List<File> trustedIps,
      final String trustedAppId) throws YCAException {
    // The chain order matters: appIdFiles runs before allowAnyAppId, so the files are registered
    // even when the flag is true.
    this();
    this.allowedAppIds(allowedAppIds).deniedAppIds(deniedAppIds).allowedUserIds(allowedUserIds)
        .deniedUserIds(deniedUserIds).appIdFiles(appIdFiles).userIdFiles(userIdFiles).trustedIpFiles(trustedIps)
        .authzFilesCheckInterval(authzFilesCheckInterval).allowAnyAppId(allowAnyAppId).trustedAppId(trustedAppId)
        .complete();
  }

  /***
   * Cert Signature Check
   * Check the internal signature of the Cert Object against the public key
   * in the installed certificate.  It does not check to see if the
   * signer is authorised to be present, or is allowed to service requests.
   * @param cert
   * @throws YCAException
   */
  public void checkSig(final Cert cert) throws YCAInvalidSignatureException, YCAIncompleteCertException,
      YCACertFormatErrorException, YCAUnsupportedVersionException, YCAException {
    validate();

    // Checks the signature only, with no address or app id checks.
    this.shell.certSigCheck(this.context, cert);
  }

  /**
   * Check the given address against the untrusted ip lists, then check the
   * validity of the cert and that its cached IP matches that of the sender.
   * @param cert
   * @param addr
   * @throws YCAException
   */
  public void checkValidity(final Cert cert, final InetAddress addr) throws YCAException {
    validate();

    // The return value is ignored; only the exception for an untrusted address has an effect here.
    isTrustedIp(new InetAddress[] { addr });

    shell.certValidityAddrCheck(this.context, cert, new InetAddress[] { addr });

  }

  /**
   * @deprecated use other validateAll
   * @param cert
   * @param addr
   * @param proxyAppIds
   * @return
   * @throws YCAException
   */
  @Deprecated
  public String validateAll(final Cert cert, InetAddress addr, final Set<String> proxyAppIds) throws YCAException {
    return validateAll(cert, new InetAddress[] { addr }, new TrustedRouterCallback() {
      @Override
      public boolean isTrusted(String appId) {
        // proxyAppIds is read on every call, so a null set fails at callback time, not here.
        return proxyAppIds.contains(appId);
      }
    });
  }

  private static final class ProxiedAppIdsTrustedRouterCallback implements TrustedRouterCallback {

    private final Set<String> proxyAppIds;

    public ProxiedAppIdsTrustedRouterCallback(Set<String> proxyAppIds) {
      this.proxyAppIds = proxyAppIds;
    }

    @Override
    public boolean isTrusted(String appId) {
      return proxyAppIds.contains(appId);
    }

  }

  private static final class EmptyProxiedAppIdsTrustedRouterCallback implements TrustedRouterCallback {
    @Override
    public boolean isTrusted(String appId) {
      return false;
    }
  }

  /**
   * Shared instance; it keeps no state, so reuse is fine.
   */
  private static final EmptyProxiedAppIdsTrustedRouterCallback emptyProxiedAppIdsTrustedRouterCallback = new EmptyProxiedAppIdsTrustedRouterCallback();

  /**
   *
   * @param cert
   * @param addresses
   * @param proxyAppIds
   * @return
   * @throws YCAException
   */
  public String validateAll(final Cert cert, final InetAddress[] addresses, final Set<String> proxyAppIds)
      throws YCAException {
    TrustedRouterCallback callback;
    // A null proxyAppIds throws NullPointerException here.
    if (proxyAppIds.isEmpty()) {
      callback = emptyProxiedAppIdsTrustedRouterCallback;
    } else {
      callback = new ProxiedAppIdsTrustedRouterCallback(proxyAppIds);
    }

    return validateAll(cert, addresses, callback);
  }

  /** Validates the addresses, the certificate, its client appid and its userid.
   */
  public String validateAll(final Cert cert, final InetAddress[] addresses, final TrustedRouterCallback callback)
      throws YCAException {
    validate();

    String rtn;

    // An address found in the trusted IP files short-circuits everything: no cert, app id or user
    // id checks run, and the trusted app id is returned.
    rtn = isTrustedIp(addresses);
    if (rtn != null) {
      return rtn;
    }

    shell.certValidityAddrCheck(this.context, cert, addresses);

    // The client app id depends on the callback, which decides which app ids in a proxied chain
    // are trusted routers.
    rtn = cert.getClientAppid(callback);
    // The app id is checked before the user id, which the user id validators expect.
    _validateClientAppId(rtn);

    String userId = cert.getUserId();
    _validateClientUserId(rtn, userId);

    return rtn;
  }

  /**
   * delegates to the InetAddress[] version of validateAll
   *
   * @param cert
   * @param addr
   * @param callback
   * @return
   * @throws YCAException
   */
  public String validateAll(final Cert cert, final InetAddress addr, final TrustedRouterCallback callback)
      throws YCAException {
    return validateAll(cert, new InetAddress[] { addr }, callback);
  }

  /** Returns the trusted appid if one of the addresses is trusted, null if none is.
   * Throws if an address is null or untrusted.
   */
  public String isTrustedIp(final InetAddress[] addresses) throws YCAException {
    // Addresses are checked in array order; an untrusted address throws even if a later one is
    // trusted, and a trusted one returns before later entries are checked.
    validate();

    if (addresses == null) {
      throw new YCAException("null addresses");
    }

    for (int i = 0; i < addresses.length; i++) {

      if (addresses[i] == null) {
        throw new YCAException("null address at " + i);
      }

      // Untrusted is checked before trusted, so an address in both sets is rejected.
      if (authzFileScanner.getUntrustedIps().contains(addresses[i])) {
        if (logger.isDebugEnabled()) {
          logger.debug("'" + addresses[i] + "' is not trusted");
        }

        throw new YCAInvalidAddressException("'" + addresses[i] + "' is not trusted");
      }

      if (authzFileScanner.getTrustedIps().contains(addresses[i])) {
        if (logger.isDebugEnabled()) {
          logger.debug("'" + addresses[i] + "' is trusted");
        }
        return trustedAppId;
      }

    }
    // Null means no address matched a trusted IP, and the caller must go on to the cert checks.
    return null;
  }

  /**Verifies that the userId tied to the app user id is allowed to do work on behalf of the userIds in the allow lists.
   * AppId should be validated before you call any userId level validator.
   * @param appId
   * @param userId
   * @throws YCAUnauthorizedUserIdException
   * @throws YCAException
   */
  public void validateClientUserId(String appId, String userId) throws YCAUnauthorizedUserIdException, YCAException {
    validate();

    _validateClientUserId(appId, userId);
  }

  /**Verifies that the userId tied to the app user id is allowed to do work on behalf of the userIds in the allow lists.
   * AppId should be validated before you call any userId level validator.
   * @param appId
   * @param userId
   * @throws YCAUnauthorizedUserIdException
   * @throws YCAException
   */
  private final void _validateClientUserId(String appId, String userId) throws YCAUnauthorizedUserIdException,
      YCAException {
    // Deny is checked before allow, so a user id in both lists is rejected.
    if (isDeniedUserId(userId)) {
      if (logger.isDebugEnabled()) {
        logger.debug("appId: " + appId + "UserId: " + userId + " is denied");
      }
      throw new YCAUnauthorizedUserIdException(appId, userId);
    }
    if (!isAllowedUserId(userId)) {
      if (logger.isDebugEnabled()) {
        logger.debug("appId: " + appId + "UserId: " + userId + " is not allowed");
      }
      throw new YCAUnauthorizedUserIdException(appId, userId);
    }
  }

  public void validateClientAppId(String clientAppId) throws YCAUnauthorizedAppIdException, YCAException {
    validate();

    // Unlike validateAll, this runs an explicit scan of the allow and deny files before checking.
    authzFileScanner.checkAllowsAndDenies();

    _validateClientAppId(clientAppId);
  }

  /**
   * Throws a YCAUnauthorizedAppIdException if the given clientAppId is not allowed via this context.
   * Default behavior is all appid's are disallowed unless configured otherwise.
   * @param clientAppId
   * @throws YCAException
   */
  private final void _validateClientAppId(String clientAppId) throws YCAUnauthorizedAppIdException, YCAException {

    // Deny wins even when allowAnyAppId is true.
    if (isDeniedAppId(clientAppId)) {
      if (logger.isDebugEnabled()) {
        logger.debug("appId: " + clientAppId + " is denied");
      }

      throw new YCAUnauthorizedAppIdException(clientAppId);
    }

    // With no allow lists and allowAnyAppId false, every app id is rejected.
    if (!allowAnyAppId && !isAllowedAppId(clientAppId)) {
      if (logger.isDebugEnabled()) {
        logger.debug("appId: " + clientAppId + " is not allowed");
      }
      throw new YCAUnauthorizedAppIdException(clientAppId);
    }
  }

  private boolean isDeniedAppId(String clientAppId) {
    return authzFileScanner.getDeniedAppIds().contains(clientAppId)
        || authzFileScanner.getDeniedFileAppIds().contains(clientAppId);
  }

  private boolean isAllowedAppId(String clientAppId) {
    return authzFileScanner.getAllowedAppIds().contains(clientAppId)
        || authzFileScanner.getAllowedFileAppIds().contains(clientAppId);
  }

  /**
   * If any deny list is non-empty, a null user id counts as denied.
   */
  boolean isDeniedUserId(String userId) {
    Set<String> deniedUserIds = this.authzFileScanner.getDeniedUserIds();
    Set<String> deniedFileUserIds = this.authzFileScanner.getDeniedFileUserIds();

    if (deniedUserIds.isEmpty() && deniedFileUserIds.isEmpty()) { // No deny lists configured, so nothing is denied.
      return false;
    }

    return userId == null || deniedUserIds.contains(userId) || deniedFileUserIds.contains(userId);
  }

  /**
   * Rules: a null user id passes only when no user id allow lists and no code deny list are set; a
   * non-null user id passes when both allow lists are empty or it is listed in one. For example,
   * with allowed ids {"a"}, "a" passes and "b" fails.
   */
  boolean isAllowedUserId(String userId) {
    Set<String> allowedUserIds = this.authzFileScanner.getAllowedUserIds();
    Set<String> deniedUserIds = this.authzFileScanner.getDeniedUserIds();
    Set<String> allowedFileUserIds = this.authzFileScanner.getAllowedFileUserIds();

    if( userId == null //
        && allowedUserIds.isEmpty() && deniedUserIds.isEmpty() //
        && allowedFileUserIds.isEmpty()) {
      return true;
    }

    return userId != null  && allowedUserIds.isEmpty() &&
        allowedFileUserIds.isEmpty()
        || allowedUserIds.contains(userId) || allowedFileUserIds.contains(userId);
  }

  /**
   * @deprecated backwards compatibility only.
   *
   * @param certificates
   * @param addr
   * @param callback
   * @return
   * @throws YCAException
   */
  @Deprecated
  public String validateAndClientAppid(String certificates, InetAddress addr, TrustedRouterCallback callback)
      throws YCAException {
    validate();

    if (logger.isDebugEnabled()) {
      logger.debug("Deprecated validateAndClientAppid called");
    }

    // Unlike the other validators, this skips the IP lists and the app id and user id checks of
    // this context.
    return this.shell.validateClientAndAppid(this.context, certificates, addr, callback);
  }

  /**Returns without exception if the cert is valid for the given addresses.
   *
   * @param cert
   * @param addresses
   * @throws YCAException
   */
  public void checkValidity(final Cert cert, final InetAddress[] addresses) throws YCAException {
    validate();
    shell.certValidityAddrCheck(this.context, cert, addresses);
  }

  /**
   * Runs the shell's validation of the certificate list and returns the client appid it finds.
   *
   * @param certificates List of certificates to be processed
   * @param addresses List of the ip addresses associated with the certificate
   * @param callback Router callback to determine the acceptability of the
   *          certificate
   * @return the client appid
   * @throws YCAException
   */
  public String validateAndClientAppid(String certificates, InetAddress[] addresses, TrustedRouterCallback callback)
      throws YCAException {
    validate();
    return shell.validateClientAndAppid(this.context, certificates, addresses, callback);
  }

  /**
   * Frees the native context; do not use this Context afterwards.
   */
  public void release() {
    this.context.release();
  }

  // ///////////////////////////////////////////////////////
  // toString useful for tests and logging.
  // //////////////////////////////////////////////////////

  @Override
  public String toString() {
    // Each collection is cut to its first 10 entries so that the log lines stay short.
    final int maxLen = 10;
    return "Context [allowAnyAppId=" //
        + allowAnyAppId //
        + ", allowedAppIds=" //
        + (authzFileScanner.getAllowedAppIds() != null //
            ? toString(authzFileScanner.getAllowedAppIds(), maxLen) : null) //
        + ", allowedFileAppIds=" //
        + (authzFileScanner.getAllowedFileAppIds() != null //
            ? toString(authzFileScanner.getAllowedFileAppIds(), maxLen) : null) //
        + ", authzFileScanner.getAllowedFileUserIds=" //
        + (authzFileScanner.getAllowedFileUserIds() != null //
            ? toString(authzFileScanner.getAllowedFileUserIds(), maxLen) : null) //
        + ", authzFileScanner.getAllowedUserIds=" //
        + (authzFileScanner.getAllowedUserIds() != null ? toString(authzFileScanner.getAllowedUserIds(), maxLen) : null)//
        + ", authzFilesCheckInterval=" //
        + authzFilesCheckMs //
        + ", complete=" //
        + isComplete() //
        + ", context=" //
        + context
        + ", deniedAppIds="//
        + (authzFileScanner.getDeniedAppIds() != null ? toString(authzFileScanner.getDeniedAppIds(), maxLen) : null)//
        + ", deniedFileAppIds=" //
        + (authzFileScanner.getDeniedFileAppIds() != null ? toString(authzFileScanner.getDeniedFileAppIds(), maxLen)
            : null) + ", deniedFileUserIds=" //
        + (authzFileScanner.getDeniedFileUserIds() != null ? toString(authzFileScanner.getDeniedFileUserIds(), maxLen)
            : null) //
        + ", deniedUserIds=" //
        + (authzFileScanner.getDeniedUserIds() != null ? toString(authzFileScanner.getDeniedUserIds(), maxLen) : null) //
        + ", trustedAppId=" //
        + trustedAppId //
        + ", trustedIps=" //
        + (authzFileScanner.getTrustedIps() != null ? toString(authzFileScanner.getTrustedIps(), maxLen) : null) //
        + ", untrustedIps=" //
        + (authzFileScanner.getUntrustedIps() != null ? toString(authzFileScanner.getUntrustedIps(), maxLen) : null)
        + "]";
  }

  private String toString(Collection<?> collection, int maxLen) {
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    int i = 0;
    // The loop stops at maxLen items without marking that more exist; for example, 12 ids print as
    // 10.
    for (Iterator<?> iterator = collection.iterator(); iterator.hasNext() && i < maxLen; i++) {
      if (i > 0)
        builder.append(", ");
      builder.append(iterator.next());
    }
    builder.append("]");
    return builder.toString();
  }

  void setComplete(boolean complete) {
    this.complete = complete;
  }

  List<AuthzFile> getAuthzFiles() {
    // Returns a copy, so callers cannot change the scanner's list.
    return new ArrayList<AuthzFile>(this.authzFileScanner.getAuthzFiles());
  }

  public boolean allowAnyAppId() {
    return this.allowAnyAppId;
  }
}
