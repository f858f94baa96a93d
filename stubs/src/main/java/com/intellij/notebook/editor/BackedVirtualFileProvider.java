// Stand-in for the host's extension that maps a file to the file that backs its editor.
package com.intellij.notebook.editor;

import com.intellij.openapi.vfs.VirtualFile;

public interface BackedVirtualFileProvider {
  VirtualFile getReplacedVirtualFile(VirtualFile originalFile);
}
