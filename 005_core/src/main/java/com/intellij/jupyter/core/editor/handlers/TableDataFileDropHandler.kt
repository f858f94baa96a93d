/*
 * Extension-point contract for handlers that turn a dropped table data file into cell code.
 * findApplicable asks the registered handlers in list order and returns the first that accepts the
 * notebook and the lowercased extension, or null if none does.
 */
package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.Nls

interface TableDataFileDropHandler {
  @get:Nls
  val commandName: String
  val nameSuggester: DataframeVariableNameSuggester

  fun isApplicable(notebook: JupyterNotebook, fileExtension: String): Boolean

  fun generateCellCode(context: TableDataFileDropHandlerContext): String

  companion object {
    private val EP: ExtensionPointName<TableDataFileDropHandler> =
      ExtensionPointName.create("com.intellij.jupyter.core.jupyter.csvDropHandler")

    fun findApplicable(notebook: JupyterNotebook, fileExtension: String): TableDataFileDropHandler? {
      // Lowercased once here so handlers only need to compare against lowercase extensions.
      val lowercaseFileExtension = fileExtension.lowercase()
      return EP.extensionList.firstOrNull { it.isApplicable(notebook, lowercaseFileExtension) }
    }
  }
}
