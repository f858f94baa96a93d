/*
 * Implements the notebook run-actions handler by forwarding each request, with its data context
 * unchanged, to the matching top-level run function in this package.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.openapi.actionSystem.DataContext

internal class JupyterEditorRunActionsHandler : NotebookEditorRunActionsHandler {
  override fun runCell(dataContext: DataContext) {
    // The pointer list returned by doRunCell is discarded here.
    doRunCell(dataContext)
  }

  override fun runAll(dataContext: DataContext) {
    doRunAll(dataContext)
  }

  override fun runAllAbove(dataContext: DataContext) {
    doRunAllAbove(dataContext)
  }

  override fun runAllBelow(dataContext: DataContext) {
    doRunAllBelow(dataContext)
  }
}
