// Stand-in for the host's text selection of an editor.
package com.intellij.openapi.editor;

public interface SelectionModel {
  int getSelectionStart();
  int getSelectionEnd();
  boolean hasSelection();
  /** With anyCaret set, whether any caret has a selection; the stand-in editor has its selection on the primary caret. */
  default boolean hasSelection(boolean anyCaret) { return hasSelection(); }
  String getSelectedText();
  void setSelection(int startOffset, int endOffset);
  void removeSelection();
}
