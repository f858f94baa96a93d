package com.intellij.jupyter.core.core.api.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.lang.LanguageExtension
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager

private const val ID = "com.intellij.jupyter.core.notebookCellLinesEditHelper"

/**
 * [NotebookCellLinesEditHelper] provides the language-specific text needed when inserting cells.
 */
interface NotebookCellLinesEditHelper {

  /**
   * Creates a cell in the representation specific for the backing file. If the cell is not known, `null` is returned instead.
   */
  fun makeCell(source: String, cellType: NotebookCellLines.CellType, customHeader: String? = null): String? = null

  /**
   * By default the cells are inserted as their raw text, whatever the target position.
   */
  fun makeInsertedCells(notebookCellsContents: NotebookCellsContents, targetOrdinal: Int): String = notebookCellsContents.rawText

  /**
   * Controls whether changing the cell type is allowed.
   */
  fun isChangingCellTypeAllowed(): Boolean = false

  /**
   * Implementations are registered per language under ID; get resolves by the language of the
   * editor's PSI file.
   */
  companion object : LanguageExtension<NotebookCellLinesEditHelper>(ID) {
    fun get(editor: Editor): NotebookCellLinesEditHelper? {
      // Returns null when the editor has no project or its document has no PSI file.
      val language = editor.project?.let { PsiDocumentManager.getInstance(it)?.getPsiFile(editor.document)?.language } ?: return null
      return forLanguage(language)
    }
  }
}
