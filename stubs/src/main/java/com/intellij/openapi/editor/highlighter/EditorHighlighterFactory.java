// Stand-in for the host's factory of editor highlighters.
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

public class EditorHighlighterFactory {
  private static final EditorHighlighterFactory INSTANCE = new EditorHighlighterFactory();

  public static EditorHighlighterFactory getInstance() { return INSTANCE; }

  /** A lexer-driven highlighter; without a syntax highlighter the text is plain. */
  public EditorHighlighter createEditorHighlighter(SyntaxHighlighter highlighter, EditorColorsScheme colors) {
    return new LexerEditorHighlighter(highlighter != null ? highlighter : new PlainSyntaxHighlighter(), colors);
  }
}
