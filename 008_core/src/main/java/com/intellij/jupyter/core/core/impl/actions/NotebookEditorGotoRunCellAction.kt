/*
 * Drives a toolbar button that shows which notebook cell is executing or last finished, and jumps
 * to that cell when clicked. Each update reads the editor's execution info on a background thread.
 * Visibility depends on the current cell, a registry flag and the progress status, and the icon,
 * text and description all come from that same status. A click records the status for usage
 * statistics before navigating to the cell's PSI element.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.editor.NotebookExecutionInfo
import com.intellij.jupyter.core.editor.executionInfo
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterFusCellRunStatus
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.getJupyterEditor
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.SpinningProgressIcon
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl.JupyterPsiCellImpl
import javax.swing.Icon

class NotebookEditorGotoRunCellAction : DumbAwareAction() {
  init {
    // Makes the toolbar render the status text next to the icon rather than the icon alone.
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val editor = e.dataContext.getJupyterEditor()
    val info = editor?.executionInfo
    e.presentation.isEnabledAndVisible = checkIfEnabledAndVisible(info)
    if (info != null) {
      e.presentation.icon = selectIcon(info)
      e.presentation.text = createText(info)
      e.presentation.description = createDescription(info)
    }
    super.update(e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.dataContext.getJupyterEditor() ?: return
    val info = editor.executionInfo ?: return
    // The current cell reference may yield null, in which case the click does nothing and nothing
    // is logged.
    val interval = info.currentCell?.get() ?: return
    logClickEvent(info.currentStatus)
    val pyElement = JupyterHelper.getPsiCell(editor, interval.ordinal) as JupyterPsiCellImpl
    pyElement.navigate(true)
  }

  private fun checkIfEnabledAndVisible(executionInfo: NotebookExecutionInfo?) : Boolean {
    // Hidden whenever there is no execution info or no current cell, before the registry flag is
    // even read.
    if (executionInfo?.currentCell?.get() == null ) {
      return false
    }
    if (!Registry.`is`("jupyter.editor.go.to.toolbar.action")) {
      return false
    }
    // Any other status, including null, hides the button.
    return when (executionInfo.currentStatus) {
      ProgressStatus.RUNNING -> true
      ProgressStatus.STOPPED_OK -> true
      ProgressStatus.STOPPED_ERROR -> true
      else -> false
    }
  }

  private fun createText(executionInfo: NotebookExecutionInfo): String? {
    val interval = executionInfo.currentCell?.get() ?: return null
    // Ordinals are zero-based, so ordinal 2 is shown to the user as cell 3.
    val number = interval.ordinal + 1
    val nQueued = executionInfo.queuedCellsNum
    return when (executionInfo.currentStatus) {
      ProgressStatus.RUNNING -> {
        // The queue count is mentioned only when more than one cell is queued; with nQueued of 1
        // or 0 the plain running text is used.
        if (nQueued > 1) JupyterBundle.message("jupyter.go.to.text.running.and.left", number, nQueued)
        else JupyterBundle.message("jupyter.go.to.text.running", number)
      }
      ProgressStatus.STOPPED_OK -> JupyterBundle.message("jupyter.go.to.text.ok", number)
      ProgressStatus.STOPPED_ERROR -> JupyterBundle.message("jupyter.go.to.text.error", number)
      else -> null
    }
  }

  private fun createDescription(executionInfo: NotebookExecutionInfo): String? {
    val interval = executionInfo.currentCell?.get() ?: return null
    val number = interval.ordinal + 1
    // Running and other states get no description; only the error text includes the cell number.
    return when(executionInfo.currentStatus) {
      ProgressStatus.STOPPED_OK -> JupyterBundle.message("jupyter.go.to.description.ok")
      ProgressStatus.STOPPED_ERROR -> JupyterBundle.message("jupyter.go.to.description.error", number)
      else -> null
    }
  }

  private fun selectIcon(executionInfo: NotebookExecutionInfo): Icon {
    return when (executionInfo.currentStatus) {
      // A new spinning icon is created on every update while the cell runs.
      ProgressStatus.RUNNING -> SpinningProgressIcon()
      ProgressStatus.STOPPED_OK -> AllIcons.General.GreenCheckmark
      ProgressStatus.STOPPED_ERROR -> AllIcons.Vcs.Remove
      else -> AllIcons.Empty
    }
  }

  private fun logClickEvent(status: ProgressStatus?) {
    // Maps the editor progress status onto the statistics enum, recording null and unlisted values
    // as UNDEFINED.
    val fusStatus = when (status) {
      ProgressStatus.RUNNING -> JupyterFusCellRunStatus.RUNNING
      ProgressStatus.STOPPED_OK -> JupyterFusCellRunStatus.STOPPED_OK
      ProgressStatus.STOPPED_ERROR -> JupyterFusCellRunStatus.STOPPED_ERR
      else -> JupyterFusCellRunStatus.UNDEFINED
    }
    JupyterFeaturesCollector.onClickGotoButton(fusStatus)
  }
}
