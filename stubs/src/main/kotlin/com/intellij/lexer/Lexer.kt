// Stand-in for the host's lexer: walks the tokens of a text range one at a time.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

abstract class Lexer {
  abstract fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int)
  fun start(buffer: CharSequence) = start(buffer, 0, buffer.length, 0)
  abstract val state: Int
  /** The current token's type; null once the end is reached. */
  abstract val tokenType: IElementType?
  abstract val tokenStart: Int
  abstract val tokenEnd: Int
  abstract fun advance()
  abstract val bufferSequence: CharSequence
  abstract val bufferEnd: Int
  val tokenText: String get() = bufferSequence.subSequence(tokenStart, tokenEnd).toString()
}
