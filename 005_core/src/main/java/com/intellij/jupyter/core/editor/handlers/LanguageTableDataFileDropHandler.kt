/*
 * Base for drop handlers tied to one notebook language and a fixed set of file extensions.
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
  override fun isApplicable(
    notebook: JupyterNotebook,
    fileExtension: String,
  ): Boolean {
    // The extension check is case-sensitive; findApplicable lowercases the extension first, so the
    // set should hold lowercase entries.
    return notebook.language == language && fileExtension in fileExtensions
  }
}
