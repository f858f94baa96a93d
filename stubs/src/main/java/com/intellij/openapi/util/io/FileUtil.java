// Stand-in for the host's file path helpers.
package com.intellij.openapi.util.io;

import java.io.File;

public final class FileUtil {
  private FileUtil() {}

  public static String toSystemDependentName(String path) { return path.replace('/', File.separatorChar).replace('\\', File.separatorChar); }
  public static String toSystemIndependentName(String path) { return path.replace('\\', '/'); }
  /** The path with '/' separators and no doubled separators. */
  public static String normalize(String path) { return toSystemIndependentName(path).replaceAll("/{2,}", "/"); }
  /** The parts joined with the file separator. */
  public static String join(String... parts) { return String.join(java.io.File.separator, parts); }

  /** The path of [file] from [base], or null when the two have no common root. */
  public static String getRelativePath(java.io.File base, java.io.File file) {
    try { return base.toPath().toAbsolutePath().normalize().relativize(file.toPath().toAbsolutePath().normalize()).toString(); }
    catch (IllegalArgumentException e) { return null; }
  }
  public static boolean isAbsolute(String path) { return new File(path).isAbsolute(); }
  /** The name without its last extension ("a.b.ipynb" gives "a.b"). */
  public static String getNameWithoutExtension(String name) { int i = name.lastIndexOf('.'); return i < 0 ? name : name.substring(0, i); }
  public static String getTempDirectory() { return System.getProperty("java.io.tmpdir"); }
  public static String getLocationRelativeToUserHome(String path) {
    String home = System.getProperty("user.home");
    return home != null && path.startsWith(home) ? "~" + path.substring(home.length()) : path;
  }

  public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) throws java.io.IOException {
    File file = createTempFile(new File(getTempDirectory()), prefix, suffix, true);
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }
  public static File createTempFile(File dir, String prefix, String suffix) throws java.io.IOException { return createTempFile(dir, prefix, suffix, true); }
  public static File createTempFile(File dir, String prefix, String suffix, boolean create) throws java.io.IOException {
    File file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix, dir);
    if (!create && !file.delete()) throw new java.io.IOException("can't delete " + file);
    return file;
  }
  /** Adds to [result] the files under [root] (recursively) whose names match [pattern]. */
  public static void collectMatchedFiles(java.io.File root, java.util.regex.Pattern pattern, java.util.List<java.io.File> result) {
    java.io.File[] files = root.listFiles();
    if (files == null) return;
    for (java.io.File file : files) {
      if (file.isDirectory()) collectMatchedFiles(file, pattern, result);
      else if (pattern.matcher(file.getName()).matches()) result.add(file);
    }
  }

  public static boolean isAncestor(java.io.File ancestor, java.io.File file, boolean strict) {
    java.nio.file.Path a = ancestor.toPath().toAbsolutePath().normalize();
    java.nio.file.Path f = file.toPath().toAbsolutePath().normalize();
    return f.startsWith(a) && !(strict && f.equals(a));
  }
  public static String expandUserHome(String path) {
    return path.startsWith("~/") || path.equals("~") ? System.getProperty("user.home") + path.substring(1) : path;
  }
}
