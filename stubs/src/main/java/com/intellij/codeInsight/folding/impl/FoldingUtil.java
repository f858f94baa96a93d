// Stand-in for the host's folding helpers.
package com.intellij.codeInsight.folding.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.RangeHighlighter;

public final class FoldingUtil {
  private FoldingUtil() { }

  /** The highlighter starts inside a collapsed fold region. */
  public static boolean isHighlighterFolded(Editor editor, RangeHighlighter highlighter) {
    return editor.getFoldingModel().getCollapsedRegionAtOffset(highlighter.getStartOffset()) != null;
  }
}
