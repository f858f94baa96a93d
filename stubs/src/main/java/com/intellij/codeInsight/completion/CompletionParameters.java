// Stand-in for the host's completion request: where completion was asked for.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;

public class CompletionParameters {
  private final Editor editor;
  private final int offset;

  public CompletionParameters(Editor editor, int offset) {
    this.editor = editor;
    this.offset = offset;
  }

  public Editor getEditor() { return editor; }
  public int getOffset() { return offset; }
}
