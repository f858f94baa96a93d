// Stand-in for the host's K-sortable unique ids: a time stamp and random bytes, base62 text.
package com.intellij.util.io;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class Ksuid {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  public static String generate() {
    byte[] bytes = new byte[20];
    long seconds = System.currentTimeMillis() / 1000 - 1400000000L;
    for (int i = 3; i >= 0; i--) { bytes[i] = (byte)(seconds & 0xff); seconds >>= 8; }
    byte[] random = new byte[16];
    RANDOM.nextBytes(random);
    System.arraycopy(random, 0, bytes, 4, 16);
    BigInteger value = new BigInteger(1, bytes);
    StringBuilder sb = new StringBuilder();
    BigInteger base = BigInteger.valueOf(62);
    while (value.signum() > 0) {
      BigInteger[] qr = value.divideAndRemainder(base);
      sb.append(ALPHABET.charAt(qr[1].intValue()));
      value = qr[0];
    }
    while (sb.length() < 27) sb.append('0');
    return sb.reverse().toString();
  }
}
