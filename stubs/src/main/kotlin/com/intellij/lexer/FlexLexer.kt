// Stand-in for the host's interface of a state-machine lexer (the kind JFlex generates).
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

interface FlexLexer {
  fun yybegin(state: Int)
  fun yystate(): Int
  fun getTokenStart(): Int
  fun getTokenEnd(): Int
  /** Reads the next token and returns its type; null at the end. */
  fun advance(): IElementType?
  fun reset(buf: CharSequence, start: Int, end: Int, initialState: Int)
}
