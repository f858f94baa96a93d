// Stand-in for the host's event of a copied file: the source file, the new parent and the new name.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileCopyEvent extends VFileEvent {
  private final VirtualFile myFile;
  private final VirtualFile myNewParent;
  private final String myNewChildName;

  public VFileCopyEvent(Object requestor, VirtualFile original, VirtualFile newParent, String newChildName) {
    super(requestor, false);
    myFile = original;
    myNewParent = newParent;
    myNewChildName = newChildName;
  }

  @Override
  public VirtualFile getFile() { return myFile; }

  public VirtualFile getNewParent() { return myNewParent; }

  public String getNewChildName() { return myNewChildName; }

  /** The copy, once it exists. */
  public VirtualFile findCreatedFile() { return myNewParent.isValid() ? myNewParent.findChild(myNewChildName) : null; }
}
