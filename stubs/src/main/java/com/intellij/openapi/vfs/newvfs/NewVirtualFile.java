// Stand-in for the host's virtual file of the persistent file systems: one whose time stamp can be set.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

public abstract class NewVirtualFile extends VirtualFile {
  public void setTimeStamp(long time) throws IOException {
    Files.setLastModifiedTime(toNioPath(), FileTime.fromMillis(time));
  }
}
