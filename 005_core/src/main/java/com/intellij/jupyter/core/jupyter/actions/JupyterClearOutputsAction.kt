/*
 * An editor action that clears every output of the current notebook in a background coroutine. It
 * does nothing unless a project, a Jupyter editor and a notebook file are all available.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellOutputUtils
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Clears all the outputs of the notebook
 */
class JupyterClearOutputsAction private constructor() : JupyterEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    val project = event.project ?: return
    val dataContext = event.dataContext
    val editor = dataContext.getJupyterEditor() ?: return
    val notebookFile = event.notebookFile ?: return

    // The clearing call receives the editor's document along with the notebook file and runs
    // outside the action's own thread.
    launchBackground {
      JupyterCellOutputUtils.clearOutputs(project, notebookFile, editor.document)
    }
  }
}
