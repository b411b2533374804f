package syrenia.security.yca;

import java.nio.charset.StandardCharsets;

/** Builds signed cert texts in the stand-in's format, for certs the stand-in does not issue. */
public final class Certs {
  private Certs() {}

  /** A cert with the given fields, signed as the stand-in signs. */
  public static String cert(int version, String appid, String userid, String addresses, long expirySeconds) {
    return sign("v=" + version + ";a=" + appid + (userid == null ? "" : ";u=" + userid) + ";h=" + addresses
        + ";t=" + expirySeconds);
  }

  public static String sign(String body) {
    long h = 0xcbf29ce484222325L;
    for (byte b : ("standin-key" + body).getBytes(StandardCharsets.UTF_8)) {
      h ^= b & 0xff;
      h *= 0x100000001b3L;
    }
    return body + ";s=" + String.format("%016x", h);
  }

  /** The cert text with the last character of its signature changed. */
  public static String tamper(String certText) {
    char last = certText.charAt(certText.length() - 1);
    return certText.substring(0, certText.length() - 1) + (last == '0' ? '1' : '0');
  }

  /** Seconds since the epoch, the given number of hours from now. */
  public static long inHours(long hours) {
    return System.currentTimeMillis() / 1000 + hours * 3600;
  }
}
