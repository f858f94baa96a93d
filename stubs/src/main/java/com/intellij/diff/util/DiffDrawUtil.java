// Stand-in for the host's painting helpers of diff viewers: paint modes, marker ranges, chunk borders
// and the text attributes of changed lines.
package com.intellij.diff.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public final class DiffDrawUtil {
  private DiffDrawUtil() { }

  public enum BackgroundType { DEFAULT, IGNORED, NONE }
  public enum BorderType { DEFAULT, DOTTED, NONE }

  public enum PaintMode {
    DEFAULT(BackgroundType.DEFAULT, BorderType.NONE),
    IGNORED(BackgroundType.IGNORED, BorderType.NONE),
    EXCLUDED_EDITOR(BackgroundType.NONE, BorderType.DOTTED),
    EXCLUDED_GUTTER(BackgroundType.NONE, BorderType.DOTTED),
    RESOLVED(BackgroundType.NONE, BorderType.DOTTED);

    public final BackgroundType background;
    public final BorderType border;

    PaintMode(BackgroundType background, BorderType border) { this.background = background; this.border = border; }
  }

  public static class MarkerRange {
    public final int y1;
    public final int y2;

    public MarkerRange(int y1, int y2) { this.y1 = y1; this.y2 = y2; }
  }

  public static void drawChunkBorderLine(Graphics2D g, int x1, int x2, int y, Color color, boolean doubleLine, boolean dottedLine) {
    Stroke oldStroke = g.getStroke();
    if (dottedLine) g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0, new float[]{2, 2}, 0));
    g.setColor(color);
    g.drawLine(x1, y, x2, y);
    if (doubleLine) g.drawLine(x1, y + 1, x2, y + 1);
    g.setStroke(oldStroke);
  }

  /** The colour of a changed range in the error stripe. */
  public static class DiffStripeMarkerTextAttributes extends TextAttributes {
    public DiffStripeMarkerTextAttributes(TextDiffType type, Editor editor) {
      setErrorStripeColor(type.getColor(editor));
    }
  }

  /** The background of changed lines; an ignored change is painted lighter. */
  public static class DiffTextAttributes extends TextAttributes {
    public DiffTextAttributes(BackgroundType background, TextDiffType type, Editor editor) {
      Color color = type.getColor(editor);
      setBackgroundColor(background == BackgroundType.IGNORED ? color.brighter() : color);
    }
  }
}
