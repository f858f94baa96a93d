package org.jetbrains.plugins.notebooks.psi.jupyter.lang

import com.intellij.lexer.FlexLexer
import com.intellij.psi.tree.IElementType
import org.jetbrains.plugins.notebooks.psi.jupyter.lexer.JupyterCellTypeAwareLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

/**
 * Lexer of a notebook's text form: a line that starts with "#%%" is a cell marker ("#%% md" a markdown cell,
 * "#%% raw" a raw cell, any other header a code cell); the text between markers, line breaks included, is code source.
 */
class _JupyterLexer : FlexLexer {
  private var buffer: CharSequence = ""
  private var end = 0
  private var tokenStart = 0
  private var tokenEnd = 0
  private var state = YYINITIAL

  override fun yybegin(state: Int) {
    this.state = state
  }

  override fun yystate(): Int = state
  override fun getTokenStart(): Int = tokenStart
  override fun getTokenEnd(): Int = tokenEnd

  override fun reset(buf: CharSequence, start: Int, end: Int, initialState: Int) {
    buffer = buf
    this.end = end
    tokenStart = start
    tokenEnd = start
    state = initialState
  }

  override fun advance(): IElementType? {
    tokenStart = tokenEnd
    // Null ends the token stream once the range is used up. Text before the first marker line is
    // code source too.
    if (tokenStart >= end) return null
    if (isMarkerAt(tokenStart)) {
      // The marker token stops before its line break, and that break starts the next code source:
      // "#%%\nx\n#%% md" gives marker 0–3, source 3–6 ("\nx\n"), marker 6–12.
      tokenEnd = lineEnd(tokenStart)
      return when (JupyterCellTypeAwareLexer.extractHeaderText(buffer.subSequence(tokenStart, tokenEnd))) {
        "md" -> JupyterTypes.MARKDOWN_MARKER
        "raw" -> JupyterTypes.RAW_MARKER
        else -> JupyterTypes.CODE_MARKER
      }
    }
    // Code source runs up to the start of the next marker line.
    var offset = lineEnd(tokenStart)
    while (offset < end && !isMarkerAt(offset + 1)) offset = lineEnd(offset + 1)
    // offset equals end when the last line has no line break, so the token is capped at end.
    tokenEnd = minOf(offset + 1, end)
    return JupyterTypes.CODE_SOURCE
  }

  /**
   * A marker counts only at the start of a line and only when all three characters lie before end,
   * which also keeps startsWith within the buffer.
   */
  private fun isMarkerAt(offset: Int): Boolean =
    (offset == 0 || buffer[offset - 1] == '\n') && offset + MARKER.length <= end && buffer.startsWith(MARKER, offset)

  private fun CharSequence.startsWith(prefix: String, offset: Int): Boolean = prefix.indices.all { this[offset + it] == prefix[it] }

  private fun lineEnd(offset: Int): Int {
    var i = offset
    while (i < end && buffer[i] != '\n') i++
    return i
  }

  companion object {
    const val YYINITIAL: Int = 0
    private const val MARKER = "#%%"
  }
}
