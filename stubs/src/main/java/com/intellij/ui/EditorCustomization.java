// Stand-in for the host's change applied to an editor when an editor field creates it.
package com.intellij.ui;

import com.intellij.openapi.editor.ex.EditorEx;

@FunctionalInterface
public interface EditorCustomization {
  void customize(EditorEx editor);
}
