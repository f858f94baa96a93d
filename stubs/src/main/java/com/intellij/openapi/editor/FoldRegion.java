// Stand-in for the host's folded range of an editor, shown as its placeholder text while collapsed.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;

public interface FoldRegion extends UserDataHolder {
  int getStartOffset();
  int getEndOffset();
  String getPlaceholderText();
  boolean isExpanded();
  void setExpanded(boolean expanded);
  boolean shouldNeverExpand();
  boolean isValid();
  /** Called once the region is taken out of its model; the stand-in region holds nothing to release. */
  default void dispose() {}
}
