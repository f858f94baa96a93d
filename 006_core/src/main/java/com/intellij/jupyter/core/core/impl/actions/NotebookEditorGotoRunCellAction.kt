/*
 * This toolbar button reports the state of the notebook's most recent cell run and, when clicked,
 * moves to that cell. update reads the editor's JupyterExecutionState. It decides visibility from
 * the last executing cell, the busy-kernel user data and a registry flag, then derives the icon,
 * text and description from lastExecutingStatus. actionPerformed reads the same state again, logs
 * the click with its run status and navigates to the cell at the recorded ordinal. When the
 * busy-kernel marker is set and the status is RUNNING, a generic remote-busy message replaces the
 * per-cell text.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.executor.kernel.session.restore.JupyterRestoreRemoteSessionWatch
import com.intellij.jupyter.core.fus.JupyterFeaturesCollector
import com.intellij.jupyter.core.fus.JupyterFusCellRunStatus
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.jupyterEditor
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.SpinningProgressIcon
import javax.swing.Icon
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl.JupyterPsiCellImpl

class NotebookEditorGotoRunCellAction : DumbAwareAction() {
  init {
    // Shows the label beside the icon in toolbars, because the label carries the cell number and
    // run status.
    templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val dataContext = e.dataContext
    val editor = dataContext.jupyterEditor
    val executionInfo = editor?.let { JupyterExecutionState.getJupyterExecutionState(it) }
    // Visibility is set even when there is no execution state, but icon and text are rewritten
    // only when state exists, so a hidden action keeps its earlier presentation.
    e.presentation.isEnabledAndVisible = checkIfEnabledAndVisible(editor)
    executionInfo?.also {
      e.presentation.icon = selectIcon(executionInfo)
      // The editor cannot be null here, because executionInfo was obtained from it.
      e.presentation.text = createText(editor!!, executionInfo)
      e.presentation.description = createDescription(editor, executionInfo)
    }
    super.update(e)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dataContext = e.dataContext
    val editor = dataContext.jupyterEditor ?: return
    val executeState = JupyterExecutionState.getJupyterExecutionState(editor) ?: return
    // Each early return, including a cell reference whose get() yields null, turns the click into
    // a no-op.
    val lastExecutingCellOrdinal = executeState.lastExecutingCell ?: return
    val status = executeState.lastExecutingStatus ?: return
    val interval = lastExecutingCellOrdinal.get() ?: return
    logClickEvent(status)
    // The cell's ordinal is passed unchanged, and the result is cast to JupyterPsiCellImpl so it
    // can be navigated to with focus requested.
    val psiCell = JupyterHelper.getPsiCell(editor, interval.ordinal) as JupyterPsiCellImpl
    psiCell.navigate(true)
  }

  private fun checkIfEnabledAndVisible(editor: EditorImpl?): Boolean {
    if (editor == null) return false

    val executeState = JupyterExecutionState.getJupyterExecutionState(editor) ?: return false
    val kernelBusy = editor.getUserData(JupyterRestoreRemoteSessionWatch.BUSY_KERNEL_KEY) != null
    val lastExecutingCell = executeState.lastExecutingCell
    // The busy-kernel marker keeps the button eligible even when no cell reference is held.
    if (lastExecutingCell?.get() == null && !kernelBusy) return false // Nothing has been executed yet and the kernel is idle

    // If the registry flag is off, the button is hidden whatever the execution state is.
    if (!Registry.`is`("jupyter.editor.go.to.toolbar.action")) return false

    val lastExecuteStatus = executeState.lastExecutingStatus
    // Any other status, including null, hides the button.
    val show = when (lastExecuteStatus) {
      ProgressStatus.RUNNING, ProgressStatus.STOPPED_OK, ProgressStatus.STOPPED_ERROR -> true
      else -> false
    }
    return show
  }

  private fun createText(editor: EditorImpl, executeState: JupyterExecutionState): @Nls String? {
    if (isBusyRemoteKernelState(editor, executeState)) {
      return JupyterBundle.message("jupyter.go.to.remote.busy.text")
    }

    val lastExecutingCellOrdinal = executeState.lastExecutingCell ?: return null
    val interval = lastExecutingCellOrdinal.get() ?: return null
    // Ordinals start at zero, so ordinal 4 is shown to the user as cell 5.
    val cellOrdinal = interval.ordinal + 1
    val executionQueueedSize = executeState.queued.size

    val status = executeState.lastExecutingStatus
    val buttonText = when (status) {
      ProgressStatus.RUNNING -> {
        // With 3 queued entries the text uses the running-and-left message with count 3; with 0 or
        // 1 it uses the plain running message.
        if (executionQueueedSize > 1) {
          JupyterBundle.message("jupyter.go.to.text.running.and.left", cellOrdinal, executionQueueedSize)
        }
        else {
          JupyterBundle.message("jupyter.go.to.text.running", cellOrdinal)
        }
      }
      ProgressStatus.STOPPED_OK -> JupyterBundle.message("jupyter.go.to.text.ok", cellOrdinal)
      ProgressStatus.STOPPED_ERROR -> JupyterBundle.message("jupyter.go.to.text.error", cellOrdinal)
      else -> null
    }
    return buttonText
  }

  private fun createDescription(editor: EditorImpl, executeState: JupyterExecutionState): @Nls String? {
    if (isBusyRemoteKernelState(editor, executeState)) {
      return JupyterBundle.message("jupyter.go.to.remote.busy.description")
    }

    val lastExecutingCellOrdinal = executeState.lastExecutingCell ?: return null
    val interval = lastExecutingCellOrdinal.get() ?: return null
    val cellOrdinal = interval.ordinal + 1

    val status = executeState.lastExecutingStatus
    // RUNNING has no description here, although it does get button text.
    val buttonDescription = when (status) {
      ProgressStatus.STOPPED_OK -> JupyterBundle.message("jupyter.go.to.description.ok")
      ProgressStatus.STOPPED_ERROR -> JupyterBundle.message("jupyter.go.to.description.error", cellOrdinal)
      else -> null
    }
    return buttonDescription
  }

  private fun selectIcon(executeState: JupyterExecutionState): Icon = when (executeState.lastExecutingStatus) {
    // A new spinning icon is created on every update while the status stays RUNNING.
    ProgressStatus.RUNNING -> SpinningProgressIcon()
    ProgressStatus.STOPPED_OK -> AllIcons.General.GreenCheckmark
    ProgressStatus.STOPPED_ERROR -> AllIcons.Vcs.Remove
    else -> AllIcons.Empty
  }

  /**
   * Converts the editor status into the statistics enum; a null or unlisted status is logged as
   * UNDEFINED.
   */
  private fun logClickEvent(status: ProgressStatus?) {
    val cellRunStatus = when (status) {
      ProgressStatus.RUNNING -> JupyterFusCellRunStatus.RUNNING
      ProgressStatus.STOPPED_OK -> JupyterFusCellRunStatus.STOPPED_OK
      ProgressStatus.STOPPED_ERROR -> JupyterFusCellRunStatus.STOPPED_ERR
      else -> JupyterFusCellRunStatus.UNDEFINED
    }
    JupyterFeaturesCollector.onClickGotoButton(cellRunStatus)
  }

  private fun isBusyRemoteKernelState(editor: EditorImpl, executeState: JupyterExecutionState): Boolean {
    val kernelBusy = editor.getUserData(JupyterRestoreRemoteSessionWatch.BUSY_KERNEL_KEY) != null
    // The busy marker alone is not enough; the last status must also be RUNNING for the
    // remote-busy texts to apply.
    return kernelBusy && executeState.lastExecutingStatus === ProgressStatus.RUNNING
  }
}
