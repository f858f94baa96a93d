// Stand-in for the host's virtual file that has a numeric id.
package com.intellij.openapi.vfs;

public interface VirtualFileWithId {
  int getId();
}
