/*
 * Reads one authorization file into an allowed set and a denied set of id strings, reloading only
 * after the file's modification time passes the last load. Callers ask isStale to mark the file,
 * then call loadIfStale, which parses lines such as "Allow id id" or "Deny id", builds fresh sets
 * and swaps them in together. The type tag records whether the ids are app ids, user ids or IP
 * hosts; this class stores them as strings in every case.
 */
package syrenia.security.yca.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents an authorization file which can be used to permit or deny access.
 */
public class AuthzFile {

  /** The type of authz file */
  public enum AuthzFileType {
    /** Authorization is performed by AppId */
      CERT,
    /** Authorization is performed by UserId */
      USERID,
    /** Authorization is performed by IP */
      IP
  }

  /** Set of ids that are allowed */
  private Set<String> _allowedIds = new HashSet<>();

  /** Set of ids that are denied */
  private Set<String> _deniedIds = new HashSet<>();

  /**
   * Starts true so the first loadIfStale always reads the file; only isStale sets it, and only a
   * fully successful parse clears it.
   */
  private boolean _stale = true;

  /**
   * When the file was last loaded.
   */
  private long authzFileLastMod = 0L;

  private final AuthzFileType _type;
  private final File _file;

  /**
   * This constructor creates an authz file of for AppId type.
   * @param file The authz file to be read.
   */
  public AuthzFile(File file) {
    this(file, AuthzFileType.CERT);
  }

  /**
   * 
   * @param file The authz file to be read.
   * @param type The type of ids held in the file
   */
  public AuthzFile(File file, AuthzFileType type) {
    _file = file;
    _type = type;
  }

  /**
   * Get ids that are allowed to connect.
   * 
   * @return Previously loaded set of ids.
   */
  public Set<String> getAllowedIds() {
    return _allowedIds;
  }

  /**
   * Get ids that have been denied connections.
   * 
   * @return Previously loaded set of ids that have been denied.
   */
  public Set<String> getDeniedIds() {
    return _deniedIds;
  }

  /** Check to see if this file is stale and needs to be refreshed 
   * @return true if the file is stale and needs to be refreshed
  */
  public boolean isStale() {
    // A missing or unreadable file reports not stale and leaves the flag untouched, so the last
    // loaded sets stay in use.
    if (!_file.exists() || !_file.canRead()) {
      // Unable to read - nothing to refresh
      return false;
    }

    // Compares against the time recorded at the start of the last load, e.g. a load at 1000 and a
    // file modified at 1500 marks the file stale.
    if (_file.lastModified() > authzFileLastMod) {
      _stale = true;
      return true;
    }
    return false;

  }

  /**
   * Returns the type of file
   * 
   * @return the type of file
   */
  public AuthzFileType getType() {
    return _type;
  }

  /**
   * Returns true if the type is AuthzFileType.CERT
   * 
   * @return if type is AppId
   */
  public boolean isCertFile() {
    return _type == AuthzFileType.CERT;
  }

  /**
   * Returns true for AuthzFileType.USERID
   * 
   * @return if type is UserId
   */
  public boolean isUserFile() {
    return _type == AuthzFileType.USERID;
  }

  /**
   * Returns true for AuthzFileType.IP
   * 
   * @return if type if Ip
   */
  public boolean isIpFile() {
    return _type == AuthzFileType.IP;
  }

  /**
   * Loads the authz file if it is stale. When the
   * method completes successfully, the allowed and denied ids will be
   * populated. Note that this implementation requires reading every
   * entry in the authz file to place in the correct set.
   * <p>
   * allowed ids are the entries on lines that begin with "Allow"<br>
   * denied ids are the entries on lines that begin with "Deny"
   * <p>
   * All entries must be preceded by "Allow" or "Deny".
   * 
   * @throws IOException Unable to read the authz file.
   */
  public void loadIfStale() throws IOException {

    if (!_stale) {
      return;
    }

    // Time stamp is determined before load so that a change can occur
    // during processing and we will detect and reload it correctly.
    authzFileLastMod = System.currentTimeMillis();

    // Entries go into new sets, so a parse error partway through leaves the previously loaded sets
    // intact.
    Set<String> newAllowedIds = new HashSet<>();
    Set<String> newDeniedIds = new HashSet<>();

    BufferedReader in = null;
    try {
      in = new BufferedReader(new FileReader(_file));
      StreamTokenizer tokenizer = new StreamTokenizer(in);
      // Text after '#' is skipped, and digits, '-', '.', ':' and '_' become word characters rather
      // than the start of a number, so ids such as app.name, app_name, 9app, 192.0.2.7 or ::1 stay
      // single tokens; line ends come back as tokens so each line's keyword can be reset.
      tokenizer.commentChar('#');
      tokenizer.ordinaryChars('-', '.');
      tokenizer.ordinaryChars('0', '9');
      tokenizer.wordChars('-', '.');
      tokenizer.wordChars('0', '9');
      tokenizer.wordChars(':', ':');
      tokenizer.wordChars('_', '_');
      tokenizer.eolIsSignificant(true);

      int tokenType;
      int lineNumber = 1;
      Boolean allowOrDeny = null;
      while ((tokenType = tokenizer.nextToken()) != StreamTokenizer.TT_EOF) {
        if (tokenType == StreamTokenizer.TT_EOL) {
          allowOrDeny = null;
          lineNumber++;
          continue;
        }
        String token = tokenizer.sval;

        // Keywords are case-sensitive and may switch within a line: "Allow a Deny b" allows a and
        // denies b.
        if ("Allow".equals(token)) {
          allowOrDeny = true;
          continue;
        }
        if ("Deny".equals(token)) {
          allowOrDeny = false;
          continue;
        }

        if (Boolean.TRUE.equals(allowOrDeny)) {
          newAllowedIds.add(token);
          continue;
        }
        if (Boolean.FALSE.equals(allowOrDeny)) {
          newDeniedIds.add(token);
          continue;
        }

        // Also reached for a lower-case "allow". The sets are not replaced and _stale stays true,
        // so the next loadIfStale reads the file again.
        throw new IOException("Unrecognized syntax in file " + _file + " at line " + lineNumber);
      }

      // Replace the current set of authEntries with the new list
      // of auth entries as a single atomic operation.
      _allowedIds = Collections.unmodifiableSet(newAllowedIds);
      _deniedIds = Collections.unmodifiableSet(newDeniedIds);
      // Cleared only after both sets are published, so a failure anywhere above leaves the file
      // marked for another attempt.
      _stale = false;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  /**
   * return a string representation of this auth file.
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "Authz file of " + _type + " path " + _file.toString();
  }
}
