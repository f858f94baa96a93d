// Stand-in for the host's file event: a property of a file (such as its name) changed.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFilePropertyChangeEvent extends VFileEvent {
  private final VirtualFile file;
  private final String propertyName;
  private final Object oldValue;
  private final Object newValue;

  public VFilePropertyChangeEvent(Object requestor, VirtualFile file, String propertyName, Object oldValue, Object newValue) {
    super(requestor, false);
    this.file = file;
    this.propertyName = propertyName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  @Override public VirtualFile getFile() { return file; }
  public String getPropertyName() { return propertyName; }
  public Object getOldValue() { return oldValue; }
  public Object getNewValue() { return newValue; }
  public boolean isRename() { return VirtualFile.PROP_NAME.equals(propertyName); }
  /** The path the file had before the change: its old name for a rename. */
  public String getOldPath() {
    VirtualFile parent = file.getParent();
    return isRename() && parent != null ? parent.getPath() + "/" + oldValue : file.getPath();
  }
}
