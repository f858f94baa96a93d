// Stand-in for the host's message digest helpers.
package com.intellij.util.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {
  private DigestUtil() { }

  public static MessageDigest sha256() { return digest("SHA-256"); }

  public static MessageDigest sha1() { return digest("SHA-1"); }

  public static MessageDigest md5() { return digest("MD5"); }

  private static MessageDigest digest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
