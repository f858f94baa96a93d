/*
 * Shows a cell's execution status as an icon, text and tooltip in a horizontal box. It refreshes
 * whenever the cell's executionStatus changes. While the status is RUNNING, a looping job also
 * refreshes it every 100 ms so the elapsed time stays current. Updates are computed in a child
 * coroutine scope tied to this disposable and switch to the UI dispatcher for Swing changes.
 * dispose clears editorCell, which makes later updates return early, then detaches the component
 * and cancels the loop.
 */
package com.intellij.jupyter.core.jupyter.editor.controllers.below.execution

import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.UI
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.SpinningProgressIcon
import com.intellij.ui.components.JBBox
import com.intellij.util.asDisposable
import com.intellij.util.ui.UIUtil
import javax.swing.BoxLayout
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class NotebookCellExecutionPanelController(
  initialEditorCell: EditorCell,
) : Disposable {
  /**
   * Read by coroutines and cleared by dispose; null means the controller is disposed.
   */
  @Volatile
  var editorCell: EditorCell? = initialEditorCell

  /**
   * Registered with Disposer so that disposing this controller also ends the scope's coroutines.
   */
  private val scope: CoroutineScope = JupyterCoroutine.Utils.scope.childScope("Jupyter.BelowCellInlayController").also { scope ->
    Disposer.register(this, scope.asDisposable())
  }

  val component = JBBox(BoxLayout.X_AXIS)

  private val executionLabel = JLabel().apply {
    // 90% of the editor font size; for example, 14pt gives 12.6pt.
    font = EditorUtil.getEditorFont().deriveFont(EditorUtil.getEditorFont().size2D * 0.9f)
    foreground = UIUtil.getLabelInfoForeground()
  }.also {
    it.accessibleContext.accessibleName = "ExecutionLabel"
    component.add(it)
  }

  /**
   * Holds the running refresh loop, or null once it has been stopped.
   */
  private var elapsedTimeJob: Job? = null


  init {
    // The listener is attached to the initial cell, not to the mutable editorCell field.
    initialEditorCell.executionStatus.afterChange(this) {
      updateExecutionStatusAsync()
    }
    updateExecutionStatusAsync()
  }

  private fun updateExecutionStatusAsync() {
    scope.launch {
      updateExecutionStatus()
    }
  }

  private suspend fun updateExecutionStatus() {
    // Returns without doing anything if dispose has already run.
    val myEditorCell = editorCell ?: return
    val executionStatus = myEditorCell.executionStatus.get()
    // This is also called from inside the loop. There, the isActive check prevents a second loop,
    // and a non-running status cancels the loop's own job.
    if (executionStatus.status == ProgressStatus.RUNNING) {
      startElapsedTimeUpdateIfNotStarted()
    }
    else {
      stopElapsedTimeUpdate()
    }
    val newIcon = ExecutionStatusTextProvider.calculateIcon(executionStatus)
    withContext(Dispatchers.UI) {
      // A spinner that is already shown is kept when the new icon is also a spinner, so it is not
      // replaced on every tick.
      if ((newIcon !is SpinningProgressIcon) || (executionLabel.icon !is SpinningProgressIcon)) {
        executionLabel.icon = newIcon
      }
      // Blank text becomes null, which clears the label.
      executionLabel.text = ExecutionStatusTextProvider.calculateLabel(executionStatus, isUnderDebugger())?.takeIf { it.isNotBlank() }
      executionLabel.toolTipText = ExecutionStatusTextProvider.calculateTooltip(executionStatus)?.takeIf { it.isNotBlank() }
      // Marks the box for relayout, since the text and icon width may have changed.
      component.invalidate()
    }
  }

  private fun stopElapsedTimeUpdate() {
    elapsedTimeJob?.cancel()
    elapsedTimeJob = null
  }

  private fun startElapsedTimeUpdateIfNotStarted() {
    // A loop that exists and is still active is reused, so repeated status events start only one
    // loop.
    if (elapsedTimeJob?.isActive == true) return
    elapsedTimeJob = scope.launch {
      // Runs until it is cancelled by stopElapsedTimeUpdate.
      while (true) {
        updateExecutionStatus()
        delay(UPDATE_ELAPSED_TIME_DELAY)
      }
    }
  }

  /**
   * Returns false when the controller is disposed, the editor has no project, or there is no
   * notebook file.
   */
  internal fun isUnderDebugger(): Boolean {
    val myEditorCell = editorCell ?: return false
    val editor = myEditorCell.editor
    val project = editor.project ?: return false
    val notebookFile = editor.notebookFileOrNull ?: return false
    return JupyterDebugger.isUnderDebugger(project, notebookFile)
  }

  override fun dispose() {
    editorCell = null
    // Detaches the box from whatever container holds it.
    component.parent?.remove(component)
    stopElapsedTimeUpdate()
  }

  companion object {
    private const val UPDATE_ELAPSED_TIME_DELAY = 100L
  }
}
