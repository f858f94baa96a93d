package com.intellij.jupyter.core.jupyter

import com.intellij.lexer.LayeredLexer
import com.intellij.lexer.Lexer
import org.jetbrains.plugins.notebooks.psi.jupyter.lexer.JupyterTemplateLexer
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

/**
 * Lexes the notebook template; code source tokens are lexed again with [codeLexer].
 */
internal class JupyterLayeredLexer(codeLexer: Lexer) : LayeredLexer(JupyterTemplateLexer()) {
  init {
    // Only CODE_SOURCE tokens are re-lexed with codeLexer; template tokens keep their own types.
    registerLayer(codeLexer, JupyterTypes.CODE_SOURCE)
  }
}
