// Stand-in for the host's filter of the editors a markup (highlighter, marker) shows in.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;

public interface MarkupEditorFilter {
  MarkupEditorFilter EMPTY = editor -> true;

  boolean isAvailableIn(Editor editor);
}
