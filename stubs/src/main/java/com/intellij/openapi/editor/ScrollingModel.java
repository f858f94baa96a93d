// Stand-in for the host's scrolling of an editor's view.
package com.intellij.openapi.editor;

public interface ScrollingModel {
  void scrollTo(LogicalPosition pos, ScrollType scrollType);
  void scrollToCaret(ScrollType scrollType);
  void scroll(int horizontalOffset, int verticalOffset);
  int getHorizontalScrollOffset();
}
