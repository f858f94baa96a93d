// Stand-in for the host's source position of a debugger: a line in a file.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

public interface XSourcePosition {
  int getLine();

  VirtualFile getFile();

  default int getOffset() { return 0; }

  default Navigatable createNavigatable(Project project) { return null; }
}
