// Stand-in for the host's URL helpers.
package com.intellij.util.io;

public final class URLUtil {
  private URLUtil() {}

  /** Whether the text has a scheme separator, so it may hold a URL. */
  public static boolean canContainUrl(String text) { return text.contains("://") || text.contains("mailto:"); }
}
