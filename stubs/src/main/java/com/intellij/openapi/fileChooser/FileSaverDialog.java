// Stand-in for the host's save-file dialog.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFileWrapper;

public interface FileSaverDialog {
  /** The chosen file, or null when the dialog is cancelled. */
  VirtualFileWrapper save(String fileName);
}
