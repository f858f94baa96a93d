// Stand-in for the host's mapping from document lines to the numbers the gutter shows.
package com.intellij.openapi.editor;

public interface LineNumberConverter {
  Integer convert(Editor editor, int lineNumber);
  Integer getMaxLineNumber(Editor editor);
}
