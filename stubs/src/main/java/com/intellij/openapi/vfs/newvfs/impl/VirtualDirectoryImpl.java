// Stand-in for the host's directory of the persistent file system: a local directory.
package com.intellij.openapi.vfs.newvfs.impl;

public abstract class VirtualDirectoryImpl extends VirtualFileImpl {
  @Override public boolean isDirectory() { return true; }
}
