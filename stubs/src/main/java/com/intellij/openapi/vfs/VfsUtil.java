// Stand-in for the host's virtual file helpers over java.nio paths.
package com.intellij.openapi.vfs;

import java.nio.file.Path;

/**
 * refreshIfNeeded and reloadChildren are ignored here; the IntelliJ Platform honours both.
 */
public class VfsUtil extends VfsUtilCore {
  public static VirtualFile findFile(Path path, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByPath(path.toString());
  }

  public static VirtualFile findFileByIoFile(java.io.File file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByPath(file.getPath());
  }

  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
    for (VirtualFile file : files) {
      if (file != null) file.refresh(async, recursive);
    }
  }
}
