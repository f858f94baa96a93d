/*
 * Picks a syntax highlighter for a notebook file. Registered providers are asked in order, and the
 * first non-null answer wins. Otherwise the highlighter of the notebook's language is used. Files
 * that are not backed notebooks reach the providers as null.
 */
package com.intellij.jupyter.core.core.api.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface JupyterSyntaxHighlighterProvider {
  fun getSyntaxHighlighter(project: Project?, file: BackedNotebookVirtualFile?): SyntaxHighlighter?

  companion object {
    val EP: ExtensionPointName<JupyterSyntaxHighlighterProvider> = ExtensionPointName.create("com.intellij.jupyter.core.editor.syntaxHighlighterProvider")

    fun getSyntaxHighlighter(project: Project?, file: VirtualFile?): SyntaxHighlighter {
      val backedFile = file?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
      // firstNotNullOfOrNull stops at the first provider that returns a highlighter, so the order
      // of providers decides which one wins.
      return (EP.extensionList.firstNotNullOfOrNull { it.getSyntaxHighlighter(project, backedFile) } ?: getDefaultSyntaxHighlighter(project, backedFile))
    }


    private fun getDefaultSyntaxHighlighter(project: Project?, file: BackedNotebookVirtualFile?) :SyntaxHighlighter {
      // A null file, an unbacked file or a missing notebook all fall back to plain text, so a
      // highlighter is still returned.
      val language = file?.notebookOrNull?.language ?: PlainTextLanguage.INSTANCE
      val factory = (SyntaxHighlighterFactory.getLanguageFactory().forLanguage(language) as SyntaxHighlighterFactory)
      return factory.getSyntaxHighlighter(project, file?.file)
    }
  }
}
