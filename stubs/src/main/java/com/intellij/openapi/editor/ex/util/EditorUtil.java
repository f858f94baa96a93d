// Stand-in for the host's editor helpers.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.Editor;

public final class EditorUtil {
  private EditorUtil() { }

  /** The text range of the line the primary caret is on, without its line break. */
  public static com.intellij.openapi.util.TextRange calcCaretLineTextRange(Editor editor) {
    com.intellij.openapi.editor.Document document = editor.getDocument();
    int line = document.getLineNumber(editor.getCaretModel().getOffset());
    return new com.intellij.openapi.util.TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line));
  }

  /** The font editors show text in. */
  public static java.awt.Font getEditorFont() { return new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 13); }

  /** Height of the block inlays above (or below) a visual line; the stand-in editors keep no inlay model. */
  public static int getInlaysHeight(Editor editor, int visualLine, boolean above) {
    throw new UnsupportedOperationException("stand-in host: no inlay model");
  }

  /** The start of the visual line holding the offset: the line's start, moved back over collapsed fold regions that end on it. */
  public static int getNotFoldedLineStartOffset(com.intellij.openapi.editor.Editor editor, int offset, boolean stopAtInvisibleFoldRegions) {
    com.intellij.openapi.editor.Document document = editor.getDocument();
    while (true) {
      int start = document.getLineStartOffset(document.getLineNumber(offset));
      com.intellij.openapi.editor.FoldRegion region = start > 0 ? editor.getFoldingModel().getCollapsedRegionAtOffset(start - 1) : null;
      if (region == null || region.getStartOffset() >= start) return start;
      offset = region.getStartOffset();
    }
  }

  /** The end of the visual line holding the offset: the line's end, moved on over collapsed fold regions that start on it. */
  public static int getNotFoldedLineEndOffset(com.intellij.openapi.editor.Editor editor, int offset, boolean stopAtInvisibleFoldRegions) {
    com.intellij.openapi.editor.Document document = editor.getDocument();
    while (true) {
      int end = document.getLineEndOffset(document.getLineNumber(offset));
      com.intellij.openapi.editor.FoldRegion region = editor.getFoldingModel().getCollapsedRegionAtOffset(end);
      if (region == null || region.getEndOffset() <= end) return end;
      offset = region.getEndOffset();
    }
  }
  /** Disposes [disposable] together with the editor. */
  public static void disposeWithEditor(Editor editor, com.intellij.openapi.Disposable disposable) {
    com.intellij.openapi.util.Disposer.register(((com.intellij.openapi.editor.ex.EditorEx) editor).getDisposable(), disposable);
  }
}
