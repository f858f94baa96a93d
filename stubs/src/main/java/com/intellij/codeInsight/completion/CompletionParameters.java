// Stand-in for the host's completion request: where completion was asked for.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public class CompletionParameters {
  private final Editor editor;
  private final int offset;
  private final PsiFile originalFile;
  private com.intellij.psi.PsiElement position;

  public CompletionParameters(Editor editor, int offset, PsiFile originalFile, com.intellij.psi.PsiElement position) {
    this(editor, offset, originalFile);
    this.position = position;
  }

  /**
   * Built this way, getOriginalFile and getPosition give null in this stub, while the platform's
   * completion parameters always carry both.
   */
  public CompletionParameters(Editor editor, int offset) { this(editor, offset, null); }

  public CompletionParameters(Editor editor, int offset, PsiFile originalFile) {
    this.editor = editor;
    this.offset = offset;
    this.originalFile = originalFile;
  }

  public PsiFile getOriginalFile() { return originalFile; }
  /** The element at the caret. */
  public com.intellij.psi.PsiElement getPosition() { return position; }

  public Editor getEditor() { return editor; }
  public int getOffset() { return offset; }
}
