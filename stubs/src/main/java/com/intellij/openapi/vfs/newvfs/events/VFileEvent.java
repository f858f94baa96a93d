// Stand-in for the host's file event: what changed, who asked, and whether a refresh found it.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VFileEvent {
  private final Object requestor;
  private final boolean fromRefresh;

  protected VFileEvent(Object requestor, boolean isFromRefresh) {
    this.requestor = requestor;
    this.fromRefresh = isFromRefresh;
  }

  public abstract VirtualFile getFile();
  public Object getRequestor() { return requestor; }
  public boolean isFromRefresh() { return fromRefresh; }
  /**
   * Always false; the host checks for a SavingRequestor.
   */
  public boolean isFromSave() { return false; }
  public String getPath() { VirtualFile file = getFile(); return file == null ? null : file.getPath(); }
}
