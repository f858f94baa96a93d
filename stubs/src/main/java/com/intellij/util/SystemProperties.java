// Stand-in for the host's access to system properties.
package com.intellij.util;

public final class SystemProperties {
  private SystemProperties() {}

  public static String getUserHome() {
    return System.getProperty("user.home");
  }
}
