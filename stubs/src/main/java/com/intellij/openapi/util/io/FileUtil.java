// Stand-in for the host's file path helpers.
package com.intellij.openapi.util.io;

import java.io.File;

public final class FileUtil {
  private FileUtil() {}

  public static String toSystemDependentName(String path) { return path.replace('/', File.separatorChar).replace('\\', File.separatorChar); }
  public static String toSystemIndependentName(String path) { return path.replace('\\', '/'); }
  public static boolean isAbsolute(String path) { return new File(path).isAbsolute(); }
  public static String getTempDirectory() { return System.getProperty("java.io.tmpdir"); }

  public static File createTempFile(File dir, String prefix, String suffix, boolean create) throws java.io.IOException {
    File file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix, dir);
    if (!create && !file.delete()) throw new java.io.IOException("can't delete " + file);
    return file;
  }
}
