/*
 * Supplies the syntax highlighter for notebooks whose language is plain Python; a missing file,
 * notebook or language counts as Python. If the registered factory is a
 * PySyntaxHighlighterFactory, its console highlighter is used; otherwise the factory's ordinary
 * highlighter is used.
 */
package com.intellij.jupyter.py.editor

import com.intellij.jupyter.core.core.api.editor.JupyterSyntaxHighlighterProvider
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.highlighting.PySyntaxHighlighterFactory

internal class JupyterPySyntaxHighlighterProvider : JupyterSyntaxHighlighterProvider {
  override fun getSyntaxHighlighter(project: Project?, file: BackedNotebookVirtualFile?): SyntaxHighlighter? {
    val language = file?.notebookOrNull?.language ?: PythonLanguage.INSTANCE

    // Equality rather than isKindOf, so Python dialects get null here.
    if (language != PythonLanguage.INSTANCE) return null
    return SyntaxHighlighterFactory.getLanguageFactory().forLanguage(language).run {
      if (this is PySyntaxHighlighterFactory) getConsoleSyntaxHighlighter(project, file?.file)
      else getSyntaxHighlighter(project, file?.file)
    }
  }
}
