// Stand-in for the host's marker of a requestor that writes files safely.
package com.intellij.openapi.vfs;

public interface SafeWriteRequestor {
}
