// Stand-in for the host's adapter that turns a state-machine lexer (FlexLexer) into a Lexer.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

open class FlexAdapter(val flex: FlexLexer) : Lexer() {
  private var buffer: CharSequence = ""
  private var end = 0
  private var current: IElementType? = null
  private var currentState = 0

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    this.buffer = buffer
    end = endOffset
    flex.reset(buffer, startOffset, endOffset, initialState)
    // Reads the first token at once; IntelliJ's FlexAdapter reads it lazily, on the first query.
    read()
  }

  private fun read() {
    currentState = flex.yystate()
    current = flex.advance()
  }

  override val state: Int get() = currentState
  override val tokenType: IElementType? get() = current
  override val tokenStart: Int get() = flex.getTokenStart()
  override val tokenEnd: Int get() = flex.getTokenEnd()
  override fun advance() = read()
  override val bufferSequence: CharSequence get() = buffer
  override val bufferEnd: Int get() = end
}
