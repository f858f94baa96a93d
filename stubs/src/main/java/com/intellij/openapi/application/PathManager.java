// Stand-in for the host's paths: the system (caches) folder, taken from idea.system.path or under the user's home.
package com.intellij.openapi.application;

import java.nio.file.Paths;

public final class PathManager {
  private PathManager() {}

  public static String getSystemPath() {
    String path = System.getProperty("idea.system.path");
    return path != null ? path : Paths.get(System.getProperty("user.home"), ".jupyter-plugin", "system").toString();
  }
}
