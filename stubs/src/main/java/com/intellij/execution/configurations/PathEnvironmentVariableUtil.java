// Stand-in for the host's PATH helpers: the PATH value, its folders, and finding an executable in a path list.
package com.intellij.execution.configurations;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public final class PathEnvironmentVariableUtil {
  private PathEnvironmentVariableUtil() {}

  public static String getPathVariableValue() { return System.getenv("PATH"); }

  public static List<String> getPathDirs(String pathEnvVarValue) {
    List<String> dirs = new ArrayList<>();
    for (String dir : pathEnvVarValue.split(File.pathSeparator)) {
      if (!dir.isEmpty() && !dirs.contains(dir)) dirs.add(dir);
    }
    return dirs;
  }

  /** The first file named [fileBaseName] in the folders of [pathVariableValue] that [filter] accepts (any, when null). */
  public static File findInPath(String fileBaseName, String pathVariableValue, FileFilter filter) {
    if (pathVariableValue == null) return null;
    for (String dir : getPathDirs(pathVariableValue)) {
      File file = new File(dir, fileBaseName);
      if (file.isFile() && (filter == null || filter.accept(file))) return file;
    }
    return null;
  }
}
