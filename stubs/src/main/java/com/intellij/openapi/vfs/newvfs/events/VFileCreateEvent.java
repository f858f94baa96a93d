// Stand-in for the host's event of a created file: the parent directory and the new child's name.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * Drops attributes, symlinkTarget and children, which the platform event keeps; isFromRefresh is
 * always false.
 */
public class VFileCreateEvent extends VFileEvent {
  private final VirtualFile myParent;
  private final String myChildName;
  private final boolean myDirectory;

  public VFileCreateEvent(Object requestor, VirtualFile parent, String childName, boolean isDirectory,
                          Object attributes, String symlinkTarget, Object children) {
    super(requestor, false);
    myParent = parent;
    myChildName = childName;
    myDirectory = isDirectory;
  }

  public VirtualFile getParent() { return myParent; }
  public String getChildName() { return myChildName; }
  public boolean isDirectory() { return myDirectory; }

  @Override
  public VirtualFile getFile() {
    VirtualFile[] children = myParent.getChildren();
    if (children == null) return null;
    for (VirtualFile child : children) {
      if (myChildName.equals(child.getName())) return child;
    }
    return null;
  }
}
