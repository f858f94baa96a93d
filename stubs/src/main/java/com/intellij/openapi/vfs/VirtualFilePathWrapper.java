// Stand-in for the host's virtual file that shows a path of its own.
package com.intellij.openapi.vfs;

public interface VirtualFilePathWrapper {
  String getPresentablePath();
  boolean enforcePresentableName();
}
