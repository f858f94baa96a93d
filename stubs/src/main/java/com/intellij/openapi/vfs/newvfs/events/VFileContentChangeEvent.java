// Stand-in for the host's event of a file whose content changed.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * Always not from a refresh here; the platform passes isFromRefresh in.
 */
public class VFileContentChangeEvent extends VFileEvent {
  private final VirtualFile file;
  private final long oldModificationStamp;
  private final long newModificationStamp;

  public VFileContentChangeEvent(Object requestor, VirtualFile file, long oldModificationStamp, long newModificationStamp) {
    super(requestor, false);
    this.file = file;
    this.oldModificationStamp = oldModificationStamp;
    this.newModificationStamp = newModificationStamp;
  }

  @Override
  public VirtualFile getFile() { return file; }
  public long getOldModificationStamp() { return oldModificationStamp; }
  public long getModificationStamp() { return newModificationStamp; }
}
