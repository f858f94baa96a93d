// Stand-in for the host's file size limits.
package com.intellij.openapi.util.io;

public final class FileUtilRt {
  public static final int MEGABYTE = 1024 * 1024;
  public static final int LARGE_FOR_CONTENT_LOADING = 20 * MEGABYTE;
  public static final int LARGE_FILE_PREVIEW_SIZE = 2500 * 1024;

  private FileUtilRt() {}
}
