// Stand-in for the host's marker of a requestor that writes large files.
package com.intellij.openapi.vfs;

public interface LargeFileWriteRequestor {
}
