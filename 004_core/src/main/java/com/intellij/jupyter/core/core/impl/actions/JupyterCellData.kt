/*
 * Snapshots a Jupyter cell's type provider, execution count, outputs, metadata and id, then writes
 * them onto another cell. What gets written depends on the stored cell type and the flags passed
 * to setToCell. copyWithSoftRef turns a snapshot holding copied outputs into one holding the same
 * outputs as OutputsSoftRef.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.cellTypeProvider
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import com.intellij.jupyter.core.core.JupyterCellTypeProvider

/**
 * see [setToCell]
 */
class JupyterCellData private constructor(private val cellTypeProvider: JupyterCellTypeProvider,
                                          private val executionCount: Int?,
                                          private val outputs: Outputs?,
                                          private val metadata: JupyterMetadata,
                                          private val id: String?) {
  /**
   * Outputs are copied when the snapshot is taken and wrapped as OutputsCopy; null outputs stay
   * null.
   */
  constructor(cell: JupyterCell) : this(
    cellTypeProvider = cell.cellTypeProvider,
    executionCount = cell.executionCount,
    outputs = cell.outputs?.copy()?.let { OutputsCopy(it) },
    metadata = cell.metadata,
    cell.id
  )

  fun setToCell(
    dest: JupyterCell,
    setId: Boolean,
    setCellType: Boolean = false,
  ) {
    fun setTags() {
      metadata.getTags()?.let {
        if (it.isNotEmpty()) {
          it.forEach { tag ->
            dest.metadata.addTag(tag)
          }
        }
      }
    }

    if (setCellType) {
      dest.cellTypeProvider = cellTypeProvider
    }
    if (setId) {
      dest.id = id
    }
    // Raw and markdown cells only get their tags added to the destination's existing metadata,
    // while code cells replace the destination's metadata wholesale.
    when (cellTypeProvider.cellType) {
      CellType.RAW, CellType.MARKDOWN -> setTags()
      CellType.CODE -> {
        // An UNDEFINED Jupyter cell type leaves the destination's outputs and execution count
        // untouched.
        if (cellTypeProvider.jupyterCellType != JupyterCellType.UNDEFINED) {
          dest.outputs = this.outputs?.outputs
          dest.executionCount = this.executionCount
        }
        dest.metadata = this.metadata
      }
    }
  }

  fun copyWithSoftRef(): JupyterCellData =
    when (outputs) {
      // Null or soft-ref outputs return this same instance; only OutputsCopy yields a new snapshot
      // wrapping the same outputs object.
      null -> this
      is OutputsSoftRef -> this
      is OutputsCopy ->
        JupyterCellData(
          cellTypeProvider = this.cellTypeProvider,
          executionCount = this.executionCount,
          outputs = OutputsSoftRef(outputs = outputs.outputs),
          metadata = this.metadata,
          this.id
        )
    }
}
