// Stand-in for the host's syntax highlighter of a language.
package com.intellij.openapi.fileTypes;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;

public interface SyntaxHighlighter {
  /** The lexer whose tokens are colored; highlighters without one can't lex here. */
  default Lexer getHighlightingLexer() { throw new UnsupportedOperationException("stand-in host: " + getClass().getName() + " has no lexer"); }
  /** The attributes of a token type; none by default. */
  default TextAttributesKey[] getTokenHighlights(IElementType tokenType) { return new TextAttributesKey[0]; }
}
