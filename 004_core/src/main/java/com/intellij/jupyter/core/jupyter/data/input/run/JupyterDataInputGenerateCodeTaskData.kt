/*
 * Wraps the cell metadata that JupyterDataInputCellTask generates code from; as a data class it
 * compares by that metadata.
 */
package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellMetadata
import com.intellij.openapi.util.Key

/**
 * Data for [JupyterDataInputCellTask]
 *
 * Contains metadata for generating code
 * See [JupyterDataInputCellMetadata]
 */
data class JupyterDataInputGenerateCodeTaskData(
  val metadata: JupyterDataInputCellMetadata
) {
  companion object {
    /**
     * Typed key under which this task data can be kept as user data.
     */
    internal val key =
      Key.create<JupyterDataInputGenerateCodeTaskData>("com.intellij.dataspell.jupyter.customCells.data.input.run.key")
  }
}
