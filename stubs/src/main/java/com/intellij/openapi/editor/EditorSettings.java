// Stand-in for the host's per-editor display settings.
package com.intellij.openapi.editor;

public interface EditorSettings {
  boolean isCaretRowShown();
  void setCaretRowShown(boolean value);
  boolean isShowIntentionBulb();
  void setShowIntentionBulb(boolean value);
  boolean isLineNumbersAfterIcons();
  void setLineNumbersAfterIcons(boolean value);
  boolean isLineNumbersShown();
  void setLineNumbersShown(boolean value);
  boolean isVariableInplaceRenameEnabled();
  void setVariableInplaceRenameEnabled(boolean value);
  boolean isUseSoftWraps();
  void setUseSoftWraps(boolean value);
  boolean isAdditionalPageAtBottom();
  void setAdditionalPageAtBottom(boolean value);
  boolean isFoldingOutlineShown();
  void setFoldingOutlineShown(boolean value);
  boolean isLineMarkerAreaShown();
  void setLineMarkerAreaShown(boolean value);
  boolean isRightMarginShown();
  void setRightMarginShown(boolean value);
  int getVerticalScrollOffset();
  void setVerticalScrollOffset(int value);
}
