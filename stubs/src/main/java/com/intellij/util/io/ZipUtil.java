// Stand-in for the host's zip helpers: writes a folder's files into a zip stream with java.util.zip.
package com.intellij.util.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {
  private ZipUtil() {}

  /** Adds [dir] under [relativePath] (and all it holds that [fileFilter] accepts) to [zip]; [zipFile] itself is skipped. */
  public static boolean addDirToZipRecursively(ZipOutputStream zip, File zipFile, File dir, String relativePath,
                                               FileFilter fileFilter, Set<? super String> writtenItemRelativePaths) throws IOException {
    if (zipFile != null && zipFile.equals(dir)) return false;
    if (fileFilter != null && !fileFilter.accept(dir)) return false;
    String name = relativePath.replace('\\', '/');
    if (dir.isDirectory()) {
      if (!name.isEmpty()) {
        String entry = name.endsWith("/") ? name : name + "/";
        if (writtenItemRelativePaths == null || writtenItemRelativePaths.add(entry)) {
          zip.putNextEntry(new ZipEntry(entry));
          zip.closeEntry();
        }
      }
      File[] children = dir.listFiles();
      if (children != null) {
        for (File child : children) {
          addDirToZipRecursively(zip, zipFile, child, name.isEmpty() ? child.getName() : name + "/" + child.getName(), fileFilter, writtenItemRelativePaths);
        }
      }
      return true;
    }
    if (writtenItemRelativePaths != null && !writtenItemRelativePaths.add(name)) return false;
    zip.putNextEntry(new ZipEntry(name));
    Files.copy(dir.toPath(), zip);
    zip.closeEntry();
    return true;
  }
}
