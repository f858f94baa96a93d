// Stand-in for the host's file size limit for code insight, read from a system property.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.io.FileUtilRt;

public final class PersistentFSConstants {
  private PersistentFSConstants() {}

  public static int getMaxIntellisenseFileSize() {
    return Integer.getInteger("idea.max.intellisense.filesize", 2500) * 1024;
  }
}
