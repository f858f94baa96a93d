// Stand-in for the host's base class of syntax highlighters.
package com.intellij.openapi.fileTypes;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;

public abstract class SyntaxHighlighterBase implements SyntaxHighlighter {
  @Override public abstract Lexer getHighlightingLexer();
  @Override public abstract TextAttributesKey[] getTokenHighlights(IElementType tokenType);
}
