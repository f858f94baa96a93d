package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Snapshot of a cell's non-text state, applied back with setToCell.
 */
class JupyterCellData private constructor(
  private val cellType: JupyterCellType,
  private val executionCount: Int?,
  private val outputs: Outputs?,
  private val metadata: JupyterMetadata,
  private val id: String?,
) {
  /**
   * Outputs are copied up front so later edits to the source cell do not change what this snapshot
   * restores.
   */
  constructor(cell: JupyterCell) : this(
    cell.cellType, cell.executionCount, cell.outputs?.copy()?.let { OutputsCopy(it) }, cell.metadata, cell.id)

  fun setToCell(dest: JupyterCell, setId: Boolean, setCellType: Boolean) {
    if (setCellType) {
      dest.cellType = cellType
    }
    if (setId) {
      dest.id = id
    }
    when (cellType) {
      // TODO: According to nbformat schema, executionCount exists only for code cells, so we can't keep it in this case
      // Keep tags
      JupyterCellType.MARKDOWN,
      JupyterCellType.RAW,
      JupyterCellType.HTML,
      JupyterCellType.HEADING -> metadata.tags?.forEach { tag ->
        dest.metadata.addTag(tag)
      }
      // TODO: should we wipe executionCount for code cells?
      // Not sure that we need to drop data for rare jb_ cells
      // Probably we need to keep tags separate from jb_ cells
      JupyterCellType.CODE,
      JupyterCellType.CODE_OR_MAGIC,
      JupyterCellType.MAGIC,
      JupyterCellType.UNDEFINED,
      JupyterCellType.SQL,
      JupyterCellType.DATA_INPUT,
      JupyterCellType.CHECKBOX,
      JupyterCellType.TEXT_FIELD,
      JupyterCellType.DROPDOWN,
      JupyterCellType.NUMBER_FIELD,
      JupyterCellType.DATA_WRANGLER,
      JupyterCellType.VISUALIZATION,
      -> {
        // Code-like cells take outputs, execution count and the whole metadata object; the text
        // branch above only merges tags into the existing metadata.
        dest.outputs = outputs?.outputs
        dest.executionCount = executionCount
        dest.metadata = this.metadata
      }
    }
  }

  /**
   * Turns held outputs into a soft reference so a long-lived snapshot does not pin them;
   * already-soft or output-less data is returned unchanged.
   */
  fun copyWithSoftRef(): JupyterCellData = when (outputs) {
    null -> this
    is OutputsSoftRef -> this
    is OutputsCopy -> JupyterCellData(cellType, executionCount, OutputsSoftRef(outputs.outputs), metadata, id)
  }

}
