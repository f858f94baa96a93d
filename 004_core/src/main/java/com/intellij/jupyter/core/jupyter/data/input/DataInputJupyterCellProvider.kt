/*
 * Supplies the DATA_INPUT cell type to the notebook model, with header "data_input", a bundle
 * label and the caller's default language. When data is written into such a cell, only outputs,
 * execution count and metadata are copied, and revalidation guarantees the cell JSON carries an
 * "outputs" key.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.JupyterCellTypeProvider
import com.intellij.jupyter.core.core.impl.actions.Outputs
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.lang.Language
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class DataInputJupyterCellProvider : JupyterCellTypeProvider {
  override val jupyterCellType: JupyterCellType
    get() = JupyterCellType.DATA_INPUT

  override val cellHeader: String
    get() = "data_input"

  override fun setDataToCell(dest: JupyterCell,
                             setId: Boolean,
                             setCellType: Boolean,
                             metadata: JupyterMetadata,
                             outputs: Outputs?,
                             executionCount: Int?) {
    // A null Outputs clears the cell's outputs instead of leaving the previous ones.
    dest.outputs = outputs?.outputs
    dest.executionCount = executionCount
    dest.metadata = metadata
  }

  /**
   * Data-input cells have no language of their own, so whatever default the caller passes is
   * returned unchanged.
   */
  override fun getLanguage(default: Language): Language = default

  override val presentationText: String
    get() = JupyterBundle.message("jupyter.cell.type.import.data")

  /**
   * An empty array is added only when the key is absent; an existing "outputs" value of any kind
   * is left as it is.
   */
  override fun revalidateCell(json: ObjectNode, cellExecutionCountFieldName: String) {
    if (!json.has("outputs")) {
      json.putArray("outputs")
    }
  }
}
