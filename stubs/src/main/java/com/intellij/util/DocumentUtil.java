// Stand-in for the host's document helpers.
package com.intellij.util;

import com.intellij.openapi.editor.Document;

public final class DocumentUtil {
  private DocumentUtil() { }

  /** The offset of the first character of the line that is not a space or a tab (the line end if none). */
  public static int getFirstNonSpaceCharOffset(Document document, int line) {
    int offset = document.getLineStartOffset(line);
    int end = document.getLineEndOffset(line);
    CharSequence text = document.getCharsSequence();
    while (offset < end && (text.charAt(offset) == ' ' || text.charAt(offset) == '\t')) offset++;
    return offset;
  }
}
