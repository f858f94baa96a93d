// Stand-in for the host's path helpers.
package com.intellij.util;

public final class PathUtilRt {
  private PathUtilRt() {}

  public static String getFileName(String path) {
    int end = path.length();
    while (end > 0 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\')) end--;
    int start = Math.max(path.lastIndexOf('/', end - 1), path.lastIndexOf('\\', end - 1)) + 1;
    return path.substring(start, end);
  }
}
