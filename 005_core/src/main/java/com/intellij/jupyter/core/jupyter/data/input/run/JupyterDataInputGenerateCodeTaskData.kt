/*
 * Carries a data-input cell's metadata inside execution-task options.
 */
package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellMetadata
import com.intellij.openapi.util.Key

data class JupyterDataInputGenerateCodeTaskData(val metadata: JupyterDataInputCellMetadata) {
  companion object {
    /**
     * The executor stores this data under this key and reads it back from there.
     */
    internal val key: Key<JupyterDataInputGenerateCodeTaskData> = Key.create<JupyterDataInputGenerateCodeTaskData>(
      "com.intellij.pycharm.ds.jupyter.customCells.data.input.run.key")
  }
}
