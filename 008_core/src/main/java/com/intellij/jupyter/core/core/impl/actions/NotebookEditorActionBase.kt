/*
 * Supplies the shared update logic for notebook editor actions that run only on the backend. The
 * update is computed on a background thread. It first honours the STOP_PROCESSING data key by
 * hiding the action. Otherwise the action is disabled in notebook viewer mode, and enabled only
 * when the data context carries a notebook editor.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction

abstract class NotebookEditorActionBase : DumbAwareAction(), JupyterEditorAction, ActionRemoteBehaviorSpecification.BackendOnly {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(event: AnActionEvent) {
    if (event.dataContext.getData(NotebookEditorActionDataKeys.STOP_PROCESSING) == true) {
      event.presentation.setEnabledAndVisible(false)
      return
    }
    val notebookFile = event.dataContext.getNotebookFile()?.file
    if (notebookFile != null && JupyterConsoleUtil.isNotebookViewerMode(notebookFile)) {
      event.presentation.isEnabled = false
    }
    else {
      event.presentation.isEnabled = NotebookDataContext.getNotebookEditor(event.dataContext) != null
    }
  }
}
