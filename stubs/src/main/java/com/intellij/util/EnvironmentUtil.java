// Stand-in for the host's environment helpers: the IDE process's environment variables.
package com.intellij.util;

import java.util.Map;

public final class EnvironmentUtil {
  private EnvironmentUtil() {}

  /**
   * JVM environment only; IntelliJ may load the login shell's.
   */
  public static Map<String, String> getEnvironmentMap() { return System.getenv(); }
}
