// Stand-in for the host's renderer of a custom fold region: its size and painting.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface CustomFoldRegionRenderer {
  int calcWidthInPixels(CustomFoldRegion region);
  int calcHeightInPixels(CustomFoldRegion region);
  void paint(CustomFoldRegion region, Graphics2D g, Rectangle2D targetRegion, TextAttributes textAttributes);
}
