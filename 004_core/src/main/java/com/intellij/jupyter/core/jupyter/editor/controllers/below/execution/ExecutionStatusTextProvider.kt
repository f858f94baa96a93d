package com.intellij.jupyter.core.jupyter.editor.controllers.below.execution

import com.intellij.jupyter.core.jupyter.editor.BelowCellExecutionStatusTextFormatter
import com.intellij.jupyter.core.jupyter.editor.BelowCellInlayController
import com.intellij.notebooks.visualization.ui.EditorCell
import javax.swing.Icon
import org.jetbrains.annotations.Nls

/**
 * Icon, label and tooltip for a cell's execution status shown below the cell, as the below-cell
 * inlay shows them: the label is the execution duration, left out while the notebook runs under
 * the debugger.
 */
internal object ExecutionStatusTextProvider {
  /**
   * One formatter serves all calls.
   */
  private val textFormatter = BelowCellExecutionStatusTextFormatter()

  /**
   * The icon depends on the status alone, not on start or end time.
   */
  fun calculateIcon(executionStatus: EditorCell.ExecutionStatus): Icon? =
    BelowCellInlayController.getIconForStatus(executionStatus.status)

  /**
   * Under the debugger the label is null, whatever the status.
   */
  @Nls
  fun calculateLabel(executionStatus: EditorCell.ExecutionStatus, isUnderDebugger: Boolean): String? =
    if (isUnderDebugger) null
    else textFormatter.getExecutionDurationString(executionStatus.status, executionStatus.startTime, executionStatus.endTime)

  /**
   * The tooltip ignores the debugger and uses only status and end time.
   */
  @Nls
  fun calculateTooltip(executionStatus: EditorCell.ExecutionStatus): String? =
    textFormatter.getExecutionStatusText(executionStatus.status, executionStatus.endTime)
}
