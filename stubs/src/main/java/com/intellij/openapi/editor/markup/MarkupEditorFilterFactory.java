// Stand-in for the host's ready-made markup filters.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.EditorKind;

public final class MarkupEditorFilterFactory {
  private MarkupEditorFilterFactory() {}

  /** Shows the markup only in diff editors. */
  public static MarkupEditorFilter createIsDiffFilter() { return editor -> editor.getEditorKind() == EditorKind.DIFF; }

  /** Shows the markup everywhere but in diff editors. */
  public static MarkupEditorFilter createIsNotDiffFilter() { return editor -> editor.getEditorKind() != EditorKind.DIFF; }
}
