// Stand-in for the host's reaction to an edit of a read-only (guarded) part of a document.
package com.intellij.openapi.editor.actionSystem;

@FunctionalInterface
public interface ReadonlyFragmentModificationHandler {
  void handle(RuntimeException e);
}
