// Stand-in for the host's view provider of a backed file: the key under which an origin file keeps its front file.
package com.intellij.notebook.editor;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

public class BackFileViewProvider {
  public static final Key<VirtualFile> FRONT_FILE_KEY = Key.create("FRONT_FILE_KEY");
}
