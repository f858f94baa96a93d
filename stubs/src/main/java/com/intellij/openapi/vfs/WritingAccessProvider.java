// Stand-in for the host's writing access provider: tells which files may not be written now, and why.
package com.intellij.openapi.vfs;

import java.util.Collection;
import java.util.List;

public abstract class WritingAccessProvider {
  /** The files of [files] that may not be written. */
  public Collection<VirtualFile> requestWriting(Collection<? extends VirtualFile> files) { return List.of(); }

  public String getReadOnlyMessage() { return "The file is read-only"; }

  public boolean isPotentiallyWritable(VirtualFile file) { return true; }
}
