// Stand-in for the host's save-file dialog.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFileWrapper;

public interface FileSaverDialog {
  /** The chosen file, or null when the dialog is cancelled. */
  VirtualFileWrapper save(String fileName);
  /** The chosen file under the given start directory, or null when the dialog is cancelled. */
  default VirtualFileWrapper save(com.intellij.openapi.vfs.VirtualFile baseDir, String fileName) { return save(fileName); }
  /**
   * Ignores baseDir, unlike the host's dialog.
   */
  default VirtualFileWrapper save(java.nio.file.Path baseDir, String fileName) { return save(fileName); }
}
