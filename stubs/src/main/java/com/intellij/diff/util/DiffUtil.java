// Stand-in for the host's diff helpers: line counts, line ranges and the viewer's status text.
package com.intellij.diff.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

public final class DiffUtil {
  private DiffUtil() { }

  /** Lines of the document; an empty document has one (empty) line. */
  public static int getLineCount(Document document) { return Math.max(document.getLineCount(), 1); }

  /** Offsets of lines [startLine, endLine), without the last line break. */
  public static TextRange getLinesRange(Document document, int startLine, int endLine) {
    if (startLine == endLine) {
      int offset = startLine < document.getLineCount() ? document.getLineStartOffset(startLine) : document.getTextLength();
      return new TextRange(offset, offset);
    }
    return new TextRange(document.getLineStartOffset(startLine), document.getLineEndOffset(endLine - 1));
  }

  public static String getStatusText(int totalCount, int excludedCount, boolean contentsEqual) {
    if (totalCount == 0) return contentsEqual ? "Contents are identical" : "No differences";
    String text = totalCount == 1 ? "1 difference" : totalCount + " differences";
    return excludedCount > 0 ? text + ", " + excludedCount + " excluded" : text;
  }
}
