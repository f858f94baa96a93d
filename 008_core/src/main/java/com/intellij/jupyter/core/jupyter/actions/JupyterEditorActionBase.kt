/*
 * Base for Jupyter editor actions, updated on a background thread and enabled only inside Jupyter
 * files. update first honours a stop-processing flag, then hides the action in notebook viewer
 * mode, and finally lets JupyterActionPresentationModifier adjust the presentation.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookEditorActionDataKeys
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.actions.JupyterActionPresentationModifier
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.jupyter.core.jupyter.helper.inJupyterFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class JupyterEditorActionBase : AnAction(), JupyterEditorAction {
  /**
   * Final, so every subclass's update must be able to run on a background thread.
   */
  final override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(event: AnActionEvent) {
    if (event.dataContext.getData(NotebookEditorActionDataKeys.STOP_PROCESSING) == true) {
      event.presentation.isEnabledAndVisible = false
      return
    }

    val virtualBackedFile = event.notebookFile?.file
    if (virtualBackedFile != null && JupyterConsoleUtil.isNotebookViewerMode(virtualBackedFile)) {
      event.presentation.isEnabledAndVisible = false
    }
    else {
      event.presentation.isEnabled = event.inJupyterFile
      // In project view popups a disabled action is also hidden; elsewhere it stays visible but
      // disabled.
      if (event.place == "ProjectViewPopup") {
        event.presentation.isVisible = event.presentation.isEnabled
      }
    }
    // Runs on every path except the stop flag, after the base state is set.
    JupyterActionPresentationModifier.modifyPresentationIfRequired(this, event)
  }
}
