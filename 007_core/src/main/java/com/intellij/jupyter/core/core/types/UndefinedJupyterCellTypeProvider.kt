/*
 * Describes cells whose type no registered provider claims: they map to RAW cell lines, keep the
 * caller's language, keep their outputs, and have only their metadata written by setDataToCell.
 */
package com.intellij.jupyter.core.core.types

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.JupyterCellTypeProvider
import com.intellij.jupyter.core.core.impl.actions.Outputs
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Fallback provider, used when no registered provider matches a cell type.
 */
class UndefinedJupyterCellTypeProvider : JupyterCellTypeProvider {
  override val jupyterCellType: JupyterCellType
    get() = JupyterCellType.UNDEFINED

  override val cellType: NotebookCellLines.CellType
    get() = NotebookCellLines.CellType.RAW

  override fun getLanguage(default: Language): Language {
    // Unlike the interface default of plain text, this passes the caller's language through
    // unchanged.
    return default
  }

  /**
   * Empty rather than null, so the inherited cellSuffix is a single space.
   */
  override val cellHeader: String
    get() = ""

  override val presentationText: String
    get() = JupyterBundle.message("jupyter.cell.type.undefined")

  override val isNoCode: Boolean
    get() = true

  override fun needToClearOutputs(): Boolean {
    return false
  }

  /**
   * Left empty, so no null execution count field is added, unlike the interface default.
   */
  override fun revalidateCellV4(json: ObjectNode, cellExecutionCountFieldName: String) {}

  override fun setDataToCell(
    dest: JupyterCell,
    setId: Boolean,
    setCellType: Boolean,
    metadata: JupyterMetadata,
    outputs: Outputs?,
    executionCount: Int?,
  ) {
    // The cell's type, outputs and execution count stay as they were, whatever setCellType says.
    dest.metadata = metadata
  }
}
