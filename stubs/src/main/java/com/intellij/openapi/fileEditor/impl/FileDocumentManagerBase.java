// Stand-in for the host's document manager base: whether a file's document is saved back to the file by the document manager.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;

public final class FileDocumentManagerBase {
  private FileDocumentManagerBase() {}

  /** Documents of files on the local disk are written back on save; others (in-memory, remote) are not. */
  public static boolean isTrackable(VirtualFile file) {
    return !file.isDirectory() && file.isInLocalFileSystem();
  }
}
