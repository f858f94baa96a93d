// Stand-in for the host's editor highlighter driven by a syntax highlighter's lexer and a color scheme.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;

/**
 * Lexes nothing, unlike the host's.
 */
public class LexerEditorHighlighter implements EditorHighlighter {
  private final SyntaxHighlighter highlighter;
  private final EditorColorsScheme scheme;

  public LexerEditorHighlighter(SyntaxHighlighter highlighter, EditorColorsScheme scheme) {
    this.highlighter = highlighter;
    this.scheme = scheme;
  }

  public SyntaxHighlighter getSyntaxHighlighter() { return highlighter; }
  public EditorColorsScheme getScheme() { return scheme; }
}
