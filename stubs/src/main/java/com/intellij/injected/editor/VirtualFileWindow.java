// Stand-in for the host's virtual file of an injected-language fragment, inside its host file.
package com.intellij.injected.editor;

import com.intellij.openapi.vfs.VirtualFile;

public interface VirtualFileWindow {
  VirtualFile getDelegate();
}
