// Stand-in for the host's virtual file checks.
package com.intellij.openapi.vfs;

public final class VirtualFileUtil {
  /** Files above this size are not loaded as text. */
  public static final long LARGE_FILE_SIZE = 20L * 1024 * 1024;

  private VirtualFileUtil() {}

  public static void writeText(VirtualFile file, String text) throws java.io.IOException { file.setBinaryContent(text.getBytes(file.getCharset())); }

  public static void writeBytes(VirtualFile file, byte[] content) throws java.io.IOException { file.setBinaryContent(content); }

  public static boolean isTooLarge(VirtualFile file) { return file.getLength() > LARGE_FILE_SIZE; }
}
