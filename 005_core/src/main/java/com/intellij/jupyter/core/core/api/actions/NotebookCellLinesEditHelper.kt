/*
 * Declares a per-language extension that lets a notebook language decide whether cell types may be
 * changed and how cell text is built when cells are made or inserted. Each member has a default,
 * so a language that registers nothing gets no wrapping and the raw inserted text. The companion
 * finds the helper for an editor from the language of the PSI file behind its document.
 */
package com.intellij.jupyter.core.core.api.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.lang.LanguageExtension
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager

interface NotebookCellLinesEditHelper {

  /**
   * Defaults to false, so a language must override this to allow cell type changes.
   */
  fun isChangingCellTypeAllowed(): Boolean = false

  /**
   * Wraps cell metadata and cell source to the metacode: e.g. `# %% cell-type` and `# %%`.
   */
  fun makeCell(source: String, cellType: NotebookCellLines.CellType, customHeader: String? = null): String? = null

  /**
   * Uses [NotebookCellsContents.rawText] by default.
   */
  fun makeInsertedCells(notebookCellsContents: NotebookCellsContents, targetOrdinal: Int): String = notebookCellsContents.rawText

  companion object : LanguageExtension<NotebookCellLinesEditHelper>("com.intellij.jupyter.core.notebookCellLinesEditHelper") {
    /**
     * Returns null when the editor has no project, the document has no PSI file, or no helper is
     * registered for that file's language.
     */
    fun getOrNull(editor: Editor): NotebookCellLinesEditHelper? =
      editor.project?.let { project -> PsiDocumentManager.getInstance(project).getPsiFile(editor.document)?.language?.let { language -> forLanguage(language) } }

    @Deprecated("Use getOrNull instead", ReplaceWith("getOrNull(editor)"))
    fun get(editor: Editor): NotebookCellLinesEditHelper? = getOrNull(editor)
  }
}
