/*
 * Takes a snapshot of a JupyterCell's type, execution count, outputs, metadata and id so they can
 * later be written onto another cell. setToCell writes type and id only when asked. It then either
 * adds tags for text-like types or replaces outputs, count and metadata for code-like types.
 * copyWithSoftRef rewraps held outputs from OutputsCopy into OutputsSoftRef.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterCellData private constructor(private val cellType: JupyterCellType,
                                                   private val executionCount: Int?,
                                                   private val outputs: Outputs?,
                                                   private val metadata: JupyterMetadata,
                                                   private val id: String?) {

  /**
   * Outputs are taken through copy() and wrapped in OutputsCopy. Metadata is kept as the same
   * reference.
   */
  constructor(cell: JupyterCell) : this(
    cellType = cell.cellType,
    executionCount = cell.executionCount,
    outputs = cell.outputs?.copy()?.let(::OutputsCopy),
    metadata = cell.metadata,
    id = cell.id
  )

  fun setToCell(dest: JupyterCell, setId: Boolean, setCellType: Boolean) {
    if (setCellType) {
      dest.cellType = cellType
    }

    if (setId) {
      dest.id = id
    }
    // Branches on the snapshot's type, not dest's, so with setCellType false the fields written
    // can differ from what dest's own type would get.
    when (cellType) {
      JupyterCellType.MARKDOWN,
      JupyterCellType.RAW,
      JupyterCellType.HTML,
      JupyterCellType.HEADING -> {
        // Text-like types only add tags to dest's existing metadata. Dest's outputs, count and
        // other metadata stay as they are.
        val sourceTags = metadata.tags
        if (sourceTags?.isNotEmpty() == true) {
          sourceTags.forEach { t -> dest.metadata.addTag(t) }
        }
      }
      JupyterCellType.CODE_OR_MAGIC,
      JupyterCellType.CODE,
      JupyterCellType.SQL,
      JupyterCellType.MAGIC,
      JupyterCellType.VISUALIZATION,
      JupyterCellType.DATA_INPUT,
      JupyterCellType.DATA_WRANGLER,
      JupyterCellType.UNDEFINED -> {
        // Null outputs clear dest's outputs. Dest's metadata is replaced whole and isExecuting is
        // reset.
        dest.outputs = outputs?.outputs
        dest.executionCount = executionCount
        dest.metadata = metadata
        dest.isExecuting = false
      }
    }
  }

  /**
   * Returns this when outputs are null or already OutputsSoftRef. Otherwise it returns a new
   * snapshot with the same fields and the outputs wrapped in OutputsSoftRef.
   */
  fun copyWithSoftRef(): JupyterCellData = when (outputs) {
    null -> this
    is OutputsSoftRef -> this
    is OutputsCopy -> JupyterCellData(cellType, executionCount, OutputsSoftRef(outputs.outputs), metadata, id)
  }
}
