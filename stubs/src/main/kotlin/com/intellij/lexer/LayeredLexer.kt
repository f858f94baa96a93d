// Stand-in for the host's layered lexer: tokens of registered types are lexed again by a layer's lexer.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

open class LayeredLexer(private val baseLexer: Lexer) : Lexer() {
  private val layers = HashMap<IElementType, Lexer>()
  /** The layer lexer walking the current base token, or null while the base lexer's own tokens are given. */
  private var layer: Lexer? = null

  fun registerLayer(lexer: Lexer, vararg startTokens: IElementType) {
    startTokens.forEach { layers[it] = lexer }
  }

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    baseLexer.start(buffer, startOffset, endOffset, initialState)
    enterLayer()
  }

  private fun enterLayer() {
    layer = null
    val lexer = layers[baseLexer.tokenType ?: return] ?: return
    lexer.start(baseLexer.bufferSequence, baseLexer.tokenStart, baseLexer.tokenEnd, 0)
    if (lexer.tokenType != null) layer = lexer
  }

  override fun advance() {
    val current = layer
    if (current != null) {
      current.advance()
      if (current.tokenType != null) return
    }
    baseLexer.advance()
    enterLayer()
  }

  /**
   * Stub gives the base state inside layers; IntelliJ's LayeredLexer gives a reserved in-layer
   * one.
   */
  override val state: Int get() = baseLexer.state
  override val tokenType: IElementType? get() = layer?.tokenType ?: baseLexer.tokenType
  override val tokenStart: Int get() = layer?.tokenStart ?: baseLexer.tokenStart
  override val tokenEnd: Int get() = layer?.tokenEnd ?: baseLexer.tokenEnd
  override val bufferSequence: CharSequence get() = baseLexer.bufferSequence
  override val bufferEnd: Int get() = baseLexer.bufferEnd
}
