// Stand-in for the host's marker of file systems whose files are not on a disk.
package com.intellij.openapi.vfs;

public interface NonPhysicalFileSystem {
}
