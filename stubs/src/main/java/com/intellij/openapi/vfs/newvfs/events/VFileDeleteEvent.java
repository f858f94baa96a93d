// Stand-in for the host's event of a deleted file.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileDeleteEvent extends VFileEvent {
  private final VirtualFile file;

  public VFileDeleteEvent(Object requestor, VirtualFile file) {
    super(requestor, false);
    this.file = file;
  }

  @Override
  public VirtualFile getFile() { return file; }
}
