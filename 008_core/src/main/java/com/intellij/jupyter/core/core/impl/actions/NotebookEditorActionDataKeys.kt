package com.intellij.jupyter.core.core.impl.actions

import com.intellij.openapi.actionSystem.DataKey

/**
 * Data keys that callers put into the data context to steer editor actions.
 */
object NotebookEditorActionDataKeys {
  /**
   * If `StopProcessing` is `true` the action should stop processing and disable itself in the `update` method
   */
  val STOP_PROCESSING: DataKey<Boolean> = DataKey.create("JupyterEditorAction${"STOP"}")
}
