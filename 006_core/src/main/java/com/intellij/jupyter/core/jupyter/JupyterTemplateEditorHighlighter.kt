/*
 * Highlights Jupyter template text by layering a second syntax highlighter over the base one. At
 * construction the provider picks a highlighter for the given project and file, and it is
 * registered for CODE_SOURCE tokens. Cell source is then colored by that highlighter, while all
 * other tokens keep the base highlighting.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.jupyter.core.core.api.editor.JupyterSyntaxHighlighterProvider
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.util.LayerDescriptor
import com.intellij.openapi.editor.ex.util.LayeredLexerEditorHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterTypes

class JupyterTemplateEditorHighlighter(
  syntaxHighlighter: SyntaxHighlighter,
  project: Project?,
  virtualFile: VirtualFile?,
  colors: EditorColorsScheme,
) : LayeredLexerEditorHighlighter(syntaxHighlighter, colors) {

  init {
    registerSyntaxHighlighter(project, virtualFile)
  }

  private fun registerSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?) {
    val syntaxHighlighter = JupyterSyntaxHighlighterProvider.getSyntaxHighlighter(project, virtualFile)
    // The empty token separator and null background key mean this layer adds neither separators
    // nor a background color.
    val layerDescriptor = LayerDescriptor(syntaxHighlighter, "", null)
    registerLayer(JupyterTypes.CODE_SOURCE, layerDescriptor)
  }
}
