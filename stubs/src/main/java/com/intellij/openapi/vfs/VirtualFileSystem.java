// Stand-in for the host's virtual file system: finds files by path under one protocol.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class VirtualFileSystem {
  private final List<VirtualFileListener> listeners = new CopyOnWriteArrayList<>();

  public abstract String getProtocol();
  public abstract VirtualFile findFileByPath(String path);
  public VirtualFile refreshAndFindFileByPath(String path) { return findFileByPath(path); }
  public void refresh(boolean asynchronous) {}
  public boolean isReadOnly() { return false; }
  /**
   * Stored listeners are never called here; the host tells them of changes.
   */
  public void addVirtualFileListener(VirtualFileListener listener) { listeners.add(listener); }
  public void removeVirtualFileListener(VirtualFileListener listener) { listeners.remove(listener); }

  public void deleteFile(Object requestor, VirtualFile file) throws IOException { file.delete(requestor); }
  public VirtualFile createChildDirectory(Object requestor, VirtualFile dir, String name) throws IOException { return dir.createChildDirectory(requestor, name); }
  public VirtualFile createChildFile(Object requestor, VirtualFile dir, String name) throws IOException { return dir.createChildData(requestor, name); }
  /**
   * Always throws, like moveFile and renameFile; the host's local file system performs them.
   */
  public VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile newParent, String copyName) throws IOException {
    throw new UnsupportedOperationException("stand-in host: copying files");
  }
  public void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws IOException {
    throw new UnsupportedOperationException("stand-in host: moving files");
  }
  public void renameFile(Object requestor, VirtualFile file, String newName) throws IOException {
    throw new UnsupportedOperationException("stand-in host: renaming files");
  }
  /** The file's path on a disk, or null for files that have none. */
  public java.nio.file.Path getNioPath(VirtualFile file) { return null; }
  /** Whether a file may have this name: not empty and without path separators. */
  public boolean isValidName(String name) { return !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0; }
}
