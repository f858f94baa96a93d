package org.jetbrains.plugins.notebooks.psi.jupyter.lexer

import com.intellij.lexer.FlexAdapter
import org.jetbrains.plugins.notebooks.psi.jupyter.lang._JupyterLexer

/**
 * Lexer of the notebook template: cell markers and the code source between them, which highlighters lex again in the
 * cell's language.
 */
class JupyterTemplateLexer : FlexAdapter(_JupyterLexer())
