// Stand-in for the host's wrapper of a local file that may not be in the virtual file system yet.
package com.intellij.openapi.vfs;

import java.io.File;

public class VirtualFileWrapper {
  private final File myFile;

  public VirtualFileWrapper(File file) { myFile = file; }

  public File getFile() { return myFile; }
  public boolean exists() { return myFile.exists(); }
  public VirtualFile getVirtualFile() { return LocalFileSystem.getInstance().findFileByIoFile(myFile); }
  public VirtualFile getVirtualFile(boolean createIfNotExist) {
    if (createIfNotExist && !myFile.exists()) {
      try { java.nio.file.Files.createFile(myFile.toPath()); }
      catch (java.io.IOException e) { return null; }
    }
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(myFile);
  }
}
