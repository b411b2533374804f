/*
 * Base checked exception for the package that can carry the certificate text and the addresses
 * involved. getMessage appends both to the ordinary message, so subclasses that only forward
 * message and cause still report them.
 */
package syrenia.security.yca;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class YCAException extends Exception {

  private static final long serialVersionUID = 1L;

  private String cert = "";
  private InetSocketAddress[] addr = null;

  public YCAException() {}

  public YCAException(String message) {
    super(message);
  }

  public YCAException(Throwable cause) {
    super(cause);
  }

  public YCAException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public String getMessage() {
    // A null message, as from the no-argument constructor, prints as "null" before " cert: "; the
    // address array is added only once one has been set.
    return super.getMessage() + " cert: " + cert + (null != addr ? Arrays.toString(addr) : "");
  }

  /**
   * @return the Cert which generated this exception.
   */
  public String getCert() {
    return cert;
  }

  /**
   * Sets the certificate associated with this exception
   *
   * @param cert
   */
  public void setCert(String cert) {
    this.cert = cert;
  }

  /**
   *
   * @return the ip addresses, or null
   */
  public InetSocketAddress[] getAddress() {
    return addr;
  }

  public void setAddress(InetAddress addr) {
    // Wraps the single address with port 0, so getAddress then returns a one-element array.
    this.addr = new InetSocketAddress[] { new InetSocketAddress(addr, 0) };
  }

  public void setAddress(InetSocketAddress[] addr) {
    this.addr = addr;
  }

}
