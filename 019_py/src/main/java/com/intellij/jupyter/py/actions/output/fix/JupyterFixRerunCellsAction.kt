/*
 * Offers to rerun the cells above the current one when a cell's output is a NameError. It does
 * this by handing the event to the notebook's "run all above" action.
 */
package com.intellij.jupyter.py.actions.output.fix

import com.intellij.jupyter.core.jupyter.editor.outputs.error.fix.JupyterFixErrorBaseAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent

class JupyterFixRerunCellsAction : JupyterFixErrorBaseAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val action = ActionManager.getInstance().getAction("NotebookRunAllAboveAction")
    action.actionPerformed(e)
  }

  override fun getActionUpdateThread(): ActionUpdateThread =
    ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = false
    val errorOutput = getErrorOutput(e) ?: return
    // Only NameError enables this action. Every other error, or no error, keeps it hidden.
    if (errorOutput.ename != "NameError") return
    e.presentation.isEnabledAndVisible = true
  }
}
