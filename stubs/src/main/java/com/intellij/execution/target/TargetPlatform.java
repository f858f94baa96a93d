// Stand-in for the host's description of a run target's platform: its path and path-list separators.
package com.intellij.execution.target;

import java.io.File;

public final class TargetPlatform {
  public static final TargetPlatform CURRENT = new TargetPlatform(File.separator, File.pathSeparator);

  private final String fileSeparator;
  private final String pathSeparator;

  public TargetPlatform(String fileSeparator, String pathSeparator) {
    this.fileSeparator = fileSeparator;
    this.pathSeparator = pathSeparator;
  }

  public String getFileSeparator() { return fileSeparator; }
  public String getPathSeparator() { return pathSeparator; }
}
