// Stand-in for the host's highlighter of a range in an editor, with its gutter mark and separator line.
package com.intellij.openapi.editor.markup;

public interface RangeHighlighter {
  int getStartOffset();
  int getEndOffset();
  int getLayer();
  TextAttributes getTextAttributes();
  boolean isValid();
  void dispose();

  LineMarkerRenderer getLineMarkerRenderer();
  void setLineMarkerRenderer(LineMarkerRenderer renderer);
  LineSeparatorRenderer getLineSeparatorRenderer();
  void setLineSeparatorRenderer(LineSeparatorRenderer renderer);
  SeparatorPlacement getLineSeparatorPlacement();
  void setLineSeparatorPlacement(SeparatorPlacement placement);
}
