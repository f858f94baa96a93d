/*
 * Declares a listener contract, registered through an IntelliJ extension point, whose
 * implementations receive execution events for notebook cells in an editor, each cell identified
 * by its interval ordinal.
 */
package com.intellij.jupyter.core.remote

import com.intellij.jupyter.core.jupyter.actions.CellRunMode
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import java.time.ZonedDateTime

interface RemoteCellExecutionUpdater {
  companion object {
    /**
     * Implementations are registered in plugin descriptors under this id and looked up through
     * this name.
     */
    val EP_NAME: ExtensionPointName<RemoteCellExecutionUpdater> = ExtensionPointName.create(
      "com.intellij.jupyter.core.remote.remoteCellExecutionUpdater"
    )
  }
  
  fun cellExecuted(
    editor: Editor,
    intervalOrdinal: Int,
    cellRunMode: CellRunMode)

  fun executionSubmitted(
    editor: Editor,
    intervalOrdinal: Int)

  fun executionStarted(
    editor: Editor,
    intervalOrdinal: Int,
    startTime: ZonedDateTime)

  /**
   * Passes the Jupyter execution status along with the end time.
   */
  fun executionStopped(
    editor: Editor,
    intervalOrdinal: Int,
    jupyterStatus: JupyterExecutionStatus,
    endTime: ZonedDateTime)

  fun executionStatusReset(
    editor: Editor,
    intervalOrdinal: Int)
  
}
