package com.intellij.jupyter.core.editor.handlers

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName

import org.jetbrains.annotations.Nls

interface TableDataFileDropHandler {
  @get:Nls
  val commandName: String
  val nameSuggester: DataframeVariableNameSuggester

  /**
   * Check if the handler applies in particular situation that is specified by programming [language]
   * and [fileExtension] of the dropped file.
   */
  fun isApplicable(language: Language, fileExtension: String): Boolean

  /**
   * Generate source code for a notebook cell that holds data of the dropped file.
   */
  fun generateCellCode(context: TableDataFileDropHandlerContext): String

  companion object {
    private val EP = ExtensionPointName.create<TableDataFileDropHandler>("com.intellij.jupyter.core.jupyter.csvDropHandler")

    fun findApplicable(notebook: JupyterNotebook, fileExtension: String): TableDataFileDropHandler? =
      findApplicable(notebook.language, fileExtension)

    /**
     * The extension is lowercased before matching, and the first registered applicable handler
     * wins, so registration order decides between overlapping handlers.
     */
    fun findApplicable(language: Language, fileExtension: String): TableDataFileDropHandler? {
      val fileExtensionInLowerCase = fileExtension.lowercase()

      // Returns null when no registered handler accepts the language and extension pair.
      return EP.extensionList.find { it.isApplicable(language, fileExtensionInLowerCase) }
    }
  }
}
