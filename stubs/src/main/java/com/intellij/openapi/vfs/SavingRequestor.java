// Stand-in for the host's marker of a write requestor that saves a document.
package com.intellij.openapi.vfs;

public interface SavingRequestor {
}
