/*
 * Base drop handler that applies when the notebook's language is a kind of the given language and
 * the dropped file's extension is in a fixed set.
 */
package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.lang.Language

import org.jetbrains.annotations.Nls

abstract class LanguageTableDataFileDropHandler(
  val language: Language,
  @Nls override val commandName: String,
  private val fileExtensions: Set<String>,
) : TableDataFileDropHandler {
  override fun isApplicable(notebook: JupyterNotebook, fileExtension: String): Boolean =
    notebook.language.isKindOf(this.language) && fileExtension in fileExtensions
}
