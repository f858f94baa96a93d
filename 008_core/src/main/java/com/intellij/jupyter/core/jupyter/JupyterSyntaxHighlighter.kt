/*
 * Highlights Jupyter files by delegating token colors to the highlighter that
 * JupyterSyntaxHighlighterProvider returns for the project and file. That highlighter's lexer is
 * wrapped in a JupyterLayeredLexer.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.jupyter.core.core.api.editor.JupyterSyntaxHighlighterProvider
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType

internal class JupyterSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?) : SyntaxHighlighterBase() {
  /**
   * The delegate is chosen once, at construction. The project and the file may both be null.
   */
  private val codeHighlighter = JupyterSyntaxHighlighterProvider.getSyntaxHighlighter(project, virtualFile)

  override fun getTokenHighlights(tokenType: IElementType): Array<out TextAttributesKey> {
    return codeHighlighter.getTokenHighlights(tokenType)
  }

  override fun getHighlightingLexer(): Lexer {
    // Each call builds a new layered lexer around the delegate's lexer. Its token types are mapped
    // to colors by the same delegate in getTokenHighlights.
    return JupyterLayeredLexer(codeHighlighter.getHighlightingLexer())
  }
}
