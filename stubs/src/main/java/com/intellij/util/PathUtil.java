// Stand-in for the host's path string helpers.
package com.intellij.util;

public final class PathUtil {
  private PathUtil() {}

  public static String getFileName(String path) {
    String p = path.replace('\\', '/');
    while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
    return p.substring(p.lastIndexOf('/') + 1);
  }

  /** The extension without the dot, or null when the name has none. */
  public static String getFileExtension(String path) {
    String name = getFileName(path);
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }
}
