/*
 * Combines inline allow and deny lists with any number of authorization files into the id and IP
 * sets used for access checks. Callers register files with addFiles, then call complete, which
 * installs an empty snapshot and loads every file once on the calling thread. When files exist and
 * the interval is positive, a daemon thread then reloads them whenever one changes. Each load
 * builds a fresh AuthzHolder from all files and validates it before swapping it into an
 * AtomicReference, so readers see either the old sets or the new ones. Load failures are logged
 * and the previous snapshot stays current; complete also throws a failure of its own load.
 */
package syrenia.security.yca.internal;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

import syrenia.security.yca.Context;
import syrenia.security.yca.YCAException;

/**
 * This class handles scanning the authz files, performing necessary
 * initialization, and refreshing and checking those file. When the authz files
 * has been scanned in appropriately (if any), either checkAllowsAndDenies or
 * complete must be called.
 */
public class AuthzFileScanner {
  private static final Logger logger = Logger.getLogger(AuthzFileScanner.class);

  /**
   * A single daemon worker means refreshes never overlap one another and never keep the JVM
   * running once other threads end.
   */
  private final ScheduledExecutorService executor = Executors
      .newSingleThreadScheduledExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r, "yca authz refresh thread");
          t.setDaemon(true);
          return t;
        }
      });

  /**
   * Filled by addFiles; files should be added before complete, because the refresh thread iterates
   * this list.
   */
  private final List<AuthzFile> authzFiles;

  private final Exec exec;

  /** Interval between authz file refreshes, in milliseconds */
  private long scheduledMs;

  /** AppIds that are allowed to connect */
  private Set<String> allowedAppIds = new HashSet<>();

  /** @see #getDeniedAppIds() */
  private Set<String> deniedAppIds = new HashSet<>();

  /**
   * UserIds that are allowed access, set through setAllowedUserIds.
   */
  private Set<String> allowedUserIds = new HashSet<>();

  /**
   * UserIds that are denied access, set through setDeniedUserIds.
   */
  private Set<String> deniedUserIds = new HashSet<>();

  /** Stores various values belonging to the AppId file. */
  private static final class AuthzHolder {
    /**
     * Any appId in this set will be allowed to contact this server.
     */
    Set<String> allowedFileAppIds = new HashSet<>();

    /**
     * Any appId in this set will not be allowed to contact this server.
     */
    Set<String> deniedFileAppIds = new HashSet<>();

    /**
     * Any useriId in this set will be allowed to contact this server.
     */
    Set<String> allowedFileUserIds = new HashSet<>();

    /**
     * Any userid in this set will not be allowed to contact this server.
     */
    Set<String> deniedFileUserIds = new HashSet<>();

    /**
     * All trusted ips, returned through {@link #getTrustedIps()}
     */
    Set<InetAddress> trustedIps = new HashSet<>();

    /**
     * All untrusted ips, returned through {@link #getUntrustedIps()}
     */
    Set<InetAddress> untrustedIps = new HashSet<>();
  }

  /**
   * Null until complete runs, so the file-backed getters and the IP setters throw
   * NullPointerException if called earlier.
   */
  private AtomicReference<AuthzHolder> authzHolder = new AtomicReference<>();

  /**
   * If set to true, any AppId is allowed to "authenticate". Certs are still
   * required, only the AppId is verified.
   */
  private boolean allowAnyAppId;

  /**
   * Polls every file on each tick without stopping at the first stale one, because isStale is what
   * marks a file for loadIfStale; stopping early would leave later changed files on their old sets
   * until another tick.
   */
  private final class Exec implements Runnable {
    @Override
    public void run() {
      // Find out if any of them need reloading
      boolean needToReload = false;
      for (AuthzFile file : authzFiles) {
        if (file.isStale()) {
          needToReload = true;
        }
      }

      if (needToReload) {
        // Any change rebuilds the whole snapshot from all files, since each set is a union across
        // files.
        try {
          initializeAppIdPermissions();
        } catch (YCAException e) {
          // Already logged; the previous snapshot stays current and the refresh keeps its schedule.
        }
      }
    }
  }

  /**
   * Constructs the authz scanner. Files are added through addFiles and
   * loading starts with complete.
   */
  public AuthzFileScanner(Context contextReference, long scheduledMs, boolean allowAnyAppId) {
    // Nothing is loaded here, and no snapshot exists until complete runs.
    this.authzFiles = new LinkedList<>();
    this.scheduledMs = scheduledMs;
    this.exec = new Exec();
    this.allowAnyAppId = allowAnyAppId;
  }

  /**
   * Creates a new authz holder from the authz files, checks it and
   * makes it current. Failures are logged and thrown.
   */
  private void initializeAppIdPermissions() throws YCAException {
    try {
      AuthzHolder newHolder = new AuthzHolder();
      // With allowAnyAppId set, no file is read and the holder keeps its empty sets, so file ids
      // and IPs are all empty.
      if (authzFiles == null || allowAnyAppId) {
        // nothing to do, and allowed AppId files were not set and other allow
        // statements are already processed.
      } else {
        // The allowed AppId files were set or there are allow statements
        for (AuthzFile file : authzFiles) {
          try {
            // Each file reloads only if its own flag is set; one failure aborts the rebuild and
            // keeps the current snapshot.
            file.loadIfStale();
          } catch (IOException e) {
            throw new YCAException("Failed to load " + file.toString(), e);
          }
        }

        // Load the cert files and process them
        Set<String> newAllowedFileAppIds = new HashSet<>();
        Set<String> newDeniedFileAppIds = new HashSet<>();
        Set<String> newAllowedFileUserIds = new HashSet<>();
        Set<String> newDeniedFileUserIds = new HashSet<>();
        Set<InetAddress> newTrustedIps = new HashSet<>();
        Set<InetAddress> newUntrustedIps = new HashSet<>();

        // Sets from files of the same type are merged, so an id allowed in one file and denied in
        // another ends up in both sets.
        for (AuthzFile file : authzFiles) {
          switch (file.getType()) {
          case CERT:
            newAllowedFileAppIds.addAll(file.getAllowedIds());
            newDeniedFileAppIds.addAll(file.getDeniedIds());
            continue;

          case USERID:
            newAllowedFileUserIds.addAll(file.getAllowedIds());
            newDeniedFileUserIds.addAll(file.getDeniedIds());
            continue;

          case IP:
            for (String host : file.getAllowedIds()) {
              try {
                // Each IP entry goes through InetAddress.getByName, which may do a DNS lookup on
                // this thread; a name that does not resolve aborts the whole rebuild.
                newTrustedIps.add(InetAddress.getByName(host));
              } catch (UnknownHostException e1) {
                throw new YCAException("Unable to gethostname for " + host, e1);
              }
            }
            for (String host : file.getDeniedIds()) {
              try {
                newUntrustedIps.add(InetAddress.getByName(host));
              } catch (UnknownHostException e1) {
                throw new YCAException("Unable to gethostname for " + host, e1);
              }
            }
            continue;

          default:
          }
        }

        // Wrapped as unmodifiable so readers of the published snapshot cannot alter it.
        newHolder.allowedFileAppIds = Collections.unmodifiableSet(newAllowedFileAppIds);
        newHolder.deniedFileAppIds = Collections.unmodifiableSet(newDeniedFileAppIds);
        newHolder.allowedFileUserIds = Collections.unmodifiableSet(newAllowedFileUserIds);
        newHolder.deniedFileUserIds = Collections.unmodifiableSet(newDeniedFileUserIds);
        newHolder.trustedIps = Collections.unmodifiableSet(newTrustedIps);
        newHolder.untrustedIps = Collections.unmodifiableSet(newUntrustedIps);
      }
      // Validation runs before publishing, so a snapshot with no app id rules at all never becomes
      // current.
      checkAllowsAndDenies(newHolder);
      authzHolder.set(newHolder);
    } catch (YCAException e) {
      // After a failed first load the empty snapshot from complete stays in place, and complete
      // throws the failure.
      logger.error("authz load failure", e);
      throw e;
    }
  }

  /**
   * Appends "null" or "empty" for such collections and nothing otherwise; the only caller uses it
   * when every list is empty, giving e.g. " allowedAppIds=empty deniedAppIds=empty ...".
   */
  private static StringBuilder generateError(Collection<?> list, StringBuilder error) {
    if (list == null) {
      error.append("null");
    } else if (list.isEmpty()) {
      error.append("empty");
    }
    return error;
  }

  /**
   * Return the list of allowable AppIds for the <code>createContext</code>
   * that does not load an Authz file. This list is taken from the AppIds that
   * specified using the <code>allow</code> directives.
   * 
   * @return the allowedAppId
   */
  public Set<String> getAllowedAppIds() {
    return allowedAppIds;
  }

  /**
   * Return the list of denied AppId s for the <code>createContext</code>
   * that does not load an Authz file. This list is taken from the AppIds that
   * specified using the <code>deny</code>directives.
   * 
   * @return the deniedAppId
   */
  public Set<String> getDeniedAppIds() {
    return deniedAppIds;
  }

  /**
   * Return the list of AppId s allowed to access the system from the Authz
   * file.
   * 
   * @return the allowedFileAppId
   */
  public Set<String> getAllowedFileAppIds() {
    // Reads the snapshot current at the time of the call; a later reload publishes a new set
    // rather than changing this one.
    return authzHolder.get().allowedFileAppIds;
  }

  /**
   * Return the list of AppId s denied access to the system from the Authz
   * file.
   * 
   * @return the deniedAppId
   */
  public Set<String> getDeniedFileAppIds() {
    return authzHolder.get().deniedFileAppIds;
  }

  /**
   * Return the list of UserIds that are allowed from inline list.
   * 
   * @return the allowedUserIds
   */
  public Set<String> getAllowedUserIds() {
    return allowedUserIds;
  }

  /**
   * Return the list of UserIds that are denied access from inline list.
   * 
   * @return the deniedUserIds
   */
  public Set<String> getDeniedUserIds() {
    return deniedUserIds;
  }

  /**
   * Return the list of UserIds that are allowed from the Authz file.
   * 
   * @return the allowedFileUserIds
   */
  public Set<String> getAllowedFileUserIds() {
    return authzHolder.get().allowedFileUserIds;
  }

  /**
   * Set the allowedAppIds
   * 
   * @param allowedAppIds the allowedAppIds to set
   */
  public void setAllowedAppIds(Collection<String> allowedAppIds) {
    // The argument is copied, so later changes to the caller's collection have no effect; a null
    // argument throws NullPointerException from the HashSet constructor.
    this.allowedAppIds = Collections.unmodifiableSet(new HashSet<>(allowedAppIds));
  }

  /**
   * Set the deniedAppIds
   * 
   * @param deniedAppIds the deniedAppIds to set
   */
  public void setDeniedAppIds(Collection<String> deniedAppIds) {
    this.deniedAppIds = Collections.unmodifiableSet(new HashSet<>(deniedAppIds));
  }

  /**
   * Set the allowedUserIds
   * 
   * @param allowedUserIds the allowedUserIds to set
   */
  public void setAllowedUserIds(Collection<String> allowedUserIds) {
    this.allowedUserIds = Collections.unmodifiableSet(new HashSet<>(allowedUserIds));
  }

  /**
   * Set the deniedUserIds
   * 
   * @param deniedUserIds the deniedUserIds to set
   */
  public void setDeniedUserIds(Collection<String> deniedUserIds) {
    this.deniedUserIds = Collections.unmodifiableSet(new HashSet<>(deniedUserIds));
  }

  /**
   * Set the list of trusted ips.
   * 
   * @param trustedIps the trustedIps to set
   */
  public void setTrustedIps(Collection<InetAddress> trustedIps) {
    // Changes only the current snapshot; the next file reload builds a new holder and drops this
    // value.
    authzHolder.get().trustedIps = Collections.unmodifiableSet(new HashSet<>(trustedIps));
  }

  /**
   * Set the untrustedIps.
   * 
   * @param untrustedIps the untrustedIps to set
   */
  public void setUntrustedIps(Collection<InetAddress> untrustedIps) {
    authzHolder.get().untrustedIps = Collections.unmodifiableSet(new HashSet<>(untrustedIps));
  }

  /**
   * Return the list of UserIds that are denied from the Authz file.
   * 
   * @return the deniedFileUserIds
   */
  public Set<String> getDeniedFileUserIds() {
    return authzHolder.get().deniedFileUserIds;
  }

  /**
   * Return the collection of trusted IP addresses.
   * 
   * @return the trustedIps
   */
  public Set<InetAddress> getTrustedIps() {
    return authzHolder.get().trustedIps;
  }

  /**
   * Return the collection of untrusted IP addresses.
   * 
   * @return the untrustedIps
   */
  public Set<InetAddress> getUntrustedIps() {
    return authzHolder.get().untrustedIps;
  }

  /**
   * Gets the scheduled interval between authz file refreshes (in
   * milliseconds).
   * 
   * @return the scheduled interval between authz file refreshes (in
   * milliseconds).
   */
  public long getScheduledMs() {
    return scheduledMs;
  }

  /**
   * Sets the scheduled interval between authz file refreshes (in
   * milliseconds).
   * 
   * @param scheduledMs the scheduled interval between authz file refreshes
   * (in milliseconds).
   */
  public void setScheduledMs(long scheduledMs) {
    // Read only when complete schedules the refresh, so changing it afterwards does not alter a
    // schedule that is already running.
    this.scheduledMs = scheduledMs;
  }

  /**
   * Each path becomes an AuthzFile of the given type; the same path added twice is read twice and
   * merged.
   */
  public void addFiles(List<File> srcFiles, AuthzFile.AuthzFileType type) {
    for (File file : srcFiles) {
      authzFiles.add(new AuthzFile(file, type));
    }
  }

  /**
   * Completes the objects, initializing it if necessary.
   */
  public void complete() throws YCAException {
    // Installing an empty holder first lets the getters work even when the initial load fails.
    authzHolder.set(new AuthzHolder());
    run();
  }

  private void run() throws YCAException {
    initializeAppIdPermissions();
    // With no files nothing can change, so no refresh is scheduled.
    if (authzFiles.isEmpty()) {
      return;
    }

    // A non-positive interval leaves only the initial load, e.g. 0 logs an error and the files are
    // never read again.
    if (scheduledMs <= 0) {
      logger.error("Scheduled ms of " + scheduledMs + " is <=0, so not updating authz files");
    } else {
      // The first tick runs at once, but files just loaded are not stale unless modified since, so
      // it usually does nothing; with 60000 the files are checked every minute.
      executor.scheduleAtFixedRate(exec, 0L, scheduledMs, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * @return the authzFiles
   */
  public List<AuthzFile> getAuthzFiles() {
    return this.authzFiles;
  }

  /**
   * @return the allowAnyAppId
   */
  public boolean isAllowAnyAppId() {
    return allowAnyAppId;
  }

  /**
   * @param allowAnyAppId the allowAnyAppId to set
   */
  public void setAllowAnyAppId(boolean allowAnyAppId) {
    // Takes effect at the next rebuild and the next checkAllowsAndDenies call; the current
    // snapshot is not changed.
    this.allowAnyAppId = allowAnyAppId;
  }

  /**
   * Checks if the list of permitted appIds and denied AppIds has been
   * specified.
   * 
   * @throws YCAException If allowAnyAppId is not set and no allowed or
   * denied AppId was specified.
   */
  private void checkAllowsAndDenies(AuthzHolder newHolder) throws YCAException {
    // If users DID NOT set allow/deny lists AND users DID NOT set allow-any
    // then throw an exception
    if (!allowAnyAppId) {
      // Fails only when all four lists are empty; a single entry in any of them, allowed or
      // denied, inline or from a file, passes.
      if (allowedAppIds.isEmpty() && deniedAppIds.isEmpty()
          && (newHolder.allowedFileAppIds == null || newHolder.allowedFileAppIds.isEmpty())
          && (newHolder.deniedFileAppIds == null || newHolder.deniedFileAppIds.isEmpty())) {
        StringBuilder error = new StringBuilder(255);
        error.append(" allowedAppIds=");
        generateError(allowedAppIds, error);
        error.append(" deniedAppIds=");
        generateError(deniedAppIds, error);
        error.append(" allowedFileAppIds=");
        generateError(newHolder.allowedFileAppIds, error);
        error.append(" deniedFileAppIds=");
        generateError(newHolder.deniedFileAppIds, error);
        error.append(" while allowAnyAppId is not set to true");

        throw new YCAException(error.toString());
      }
    }
  }

  /** Checks to ensure that the allow/deny lists are set as needed
   * @throws YCAException if allowAnyAppId was not set to true
   * and none of the allow/deny lists were set
   */
  public void checkAllowsAndDenies() throws YCAException {
    // Validates the current snapshot against the current inline lists, e.g. after the setters have
    // been used.
    checkAllowsAndDenies(authzHolder.get());
  }
}
