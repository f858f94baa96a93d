// Stand-in for the host's fold region drawn by a renderer instead of as placeholder text.
package com.intellij.openapi.editor;

public interface CustomFoldRegion extends FoldRegion {
  Editor getEditor();
  int getStartOffset();
  int getEndOffset();
  CustomFoldRegionRenderer getRenderer();
}
