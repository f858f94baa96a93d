// Stand-in for the host's kind of a changed range (inserted, deleted, modified, conflict) and its colour.
package com.intellij.diff.util;

import com.intellij.openapi.editor.Editor;
import java.awt.Color;

public final class TextDiffType {
  public static final TextDiffType INSERTED = new TextDiffType("Inserted", new Color(0xBEE6BE));
  public static final TextDiffType DELETED = new TextDiffType("Deleted", new Color(0xD6D6D6));
  public static final TextDiffType MODIFIED = new TextDiffType("Modified", new Color(0xBCCFF9));
  public static final TextDiffType CONFLICT = new TextDiffType("Conflict", new Color(0xFFC8BD));

  private final String name;
  private final Color color;

  private TextDiffType(String name, Color color) { this.name = name; this.color = color; }

  public String getName() { return name; }
  /**
   * Ignores the editor and always gives the fixed colour, unlike the host, where the colour comes
   * from the editor's colour scheme.
   */
  public Color getColor(Editor editor) { return color; }

  @Override public String toString() { return name; }
}
