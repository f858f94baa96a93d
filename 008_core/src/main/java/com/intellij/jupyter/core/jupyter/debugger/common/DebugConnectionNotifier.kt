package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * Notifies when all preparations to connect to a kernel are done.
 */
interface DebugConnectionNotifier {
  /**
   * Execute consumer action after all preparations to connect to a kernel are done
   *
   * @param cellPointer interval pointer of the cell
   */
  fun executeAfterConnection(
    project: Project,
    jupyterCell: JupyterPsiCell,
    cellPointer: NotebookIntervalPointer,
    debugSession: XDebugSession,
    consumer: OutputConsumer?,
  )

  // Notifier that does nothing
  object DoNothing : DebugConnectionNotifier {
    // Never invokes the consumer, so callers relying on it for output get nothing.
    override fun executeAfterConnection(
      project: Project,
      jupyterCell: JupyterPsiCell,
      cellPointer: NotebookIntervalPointer,
      debugSession: XDebugSession,
      consumer: OutputConsumer?,
    ) {}
  }
}
