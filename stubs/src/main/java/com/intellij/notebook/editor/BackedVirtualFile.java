// Stand-in for the host's virtual file that fronts another (origin) file.
package com.intellij.notebook.editor;

import com.intellij.openapi.vfs.VirtualFile;

public interface BackedVirtualFile {
  VirtualFile getOriginFile();
}
